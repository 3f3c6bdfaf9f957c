/*
 * Base for every stored row. It owns the local _id and its Parcel form, plus default hooks that
 * subclasses override to name their table, Uri and columns. The subclasses here chain to setBy,
 * getContentValues and the Parcel methods, so the id is handled first.
 */
package ru.britezo.traktir.waiter.database.entity;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import ru.britezo.traktir.waiter.database.SmartCursor;

public class Entity implements Serializable, Parcelable {
    public static final transient String ID = "_id";

    /**
     * Transient keeps the local row id out of Java serialization and Gson, so it is set only from
     * a cursor, a Parcel or another entity; 0 means not stored yet.
     */
    public transient long id = 0;

    public Entity() {
    }

    public Entity(Parcel in) {
        this.id = in.readLong();
    }

    public static final transient Parcelable.Creator<Entity> CREATOR = new Parcelable.Creator<Entity>() {
        @Override
        public Entity createFromParcel(Parcel source) {
            return new Entity(source);
        }

        @Override
        public Entity[] newArray(int size) {
            return new Entity[size];
        }
    };

    public boolean isExist() {
        return id != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
    }

    /**
     * Reads _id only when prepare() returns true.
     */
    public Entity setBy(SmartCursor cur) {
        if (cur.prepare())
            this.id = cur.getLong(ID);
        return this;
    }

    public Entity setBy(Entity entity) {
        this.id = entity.id;
        return this;
    }

    public ContentValues getContentValues(String... excludeColumns) {
        ContentValues cv = new ContentValues();
        cv.put(ID, id);
        return excludeColumns(cv, excludeColumns);
    }

    public String getTableName() {
        return "";
    }

    public Uri getContentUri() {
        return null;
    }

    /**
     * Equality uses only id, so two unsaved entities with id 0 compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        return ((Entity) obj).id == id;
    }

    @Override
    public int hashCode() {
        // The long is cut to its low 32 bits; equal ids still give equal hashes, which keeps it
        // consistent with equals.
        return (int) id;
    }

    /**
     * A null array is skipped; each name is removed from cv in place and the same object is
     * returned.
     */
    public ContentValues excludeColumns(ContentValues cv, String... columnsToExclude) {
        if (columnsToExclude != null)
            for (String column : columnsToExclude) {
                cv.remove(column);
            }
        return cv;
    }

    /**
     * Builds a selection such as "_id = 42" for id 42.
     */
    public String getKeySelection() {
        return ID + " = " + this.id;
    }
}
