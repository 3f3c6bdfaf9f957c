/*
 * Holds one recommendation link: a product code and the code of a product recommended with it. The
 * link moves between server JSON, a Parcel and the recommendations table. Rows are written through
 * getContentValues and read back through setBy, and the Parcel constructor reads the two codes in
 * the order writeToParcel writes them.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.google.gson.annotations.SerializedName;

import ru.britezo.traktir.waiter.database.SmartCursor;
import ru.britezo.traktir.waiter.database.cp_queries.QueryFactory;

public class Recommendation extends Entity {
    public static final transient String TABLE = "recommendations";

    public static final transient String TR_ID = "tr_id";
    public static final transient String RECOMMEND_TR_ID = "rec_tr_id";
    
    public static final transient Uri CONTENT_URI = Uri.withAppendedPath(QueryFactory.AUTHORITY_URI, TABLE);

    public static final transient Parcelable.Creator<Recommendation> CREATOR = new Parcelable.Creator<Recommendation>(){
        public Recommendation createFromParcel(Parcel in) {
            return new Recommendation(in);
        }

        public Recommendation[] newArray(int size) {
            return new Recommendation[size];
        }
    };

    /**
     * fo_code is the same JSON key that Product maps to its trId, so this field carries a product
     * code in that form.
     */
    @SerializedName("fo_code") public String trId;
    @SerializedName("rec_fo_code") public String recomendTrID;


    /**
     * Sets the inherited id together with both codes. This class has no no-argument constructor,
     * so Gson cannot call one here.
     */
    public Recommendation(String trId, String recomendTrID, long id){
        this.id = id;
        this.trId = trId;
        this.recomendTrID = recomendTrID;
    }

    public Recommendation(Parcel in){
        super(in);
        trId = in.readString();
        recomendTrID = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags){
        super.writeToParcel(parcel, flags);
        parcel.writeString(trId);
        parcel.writeString(recomendTrID);
    }

    /**
     * Both code columns are text and default to '0' when an insert omits them.
     */
    public static String getTableQuery() {
        return "create table "+ TABLE +" ("+ BaseColumns._ID +" integer primary key on conflict replace autoincrement,"+ TR_ID +" text default '0',"+ RECOMMEND_TR_ID + " text default '0')";
    }

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public Recommendation setBy(SmartCursor cur) {
        if(cur.prepare()){
            super.setBy(cur);
            trId = cur.getString(TR_ID);
            recomendTrID = cur.getString(RECOMMEND_TR_ID);
        }
        return this;
    }

    @Override
    public ContentValues getContentValues(String... excludeColumns) {
        final ContentValues cv = super.getContentValues(excludeColumns);
        cv.put(TR_ID, trId);
        cv.put(RECOMMEND_TR_ID, recomendTrID);
        excludeColumns(cv, excludeColumns);
        return cv;
    }
}
