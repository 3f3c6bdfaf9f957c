/*
 * Sets up NFC foreground dispatch for an activity and turns a discovered tag's ID bytes into hex
 * or decimal text. The enable and disable methods ask nfcAdapterState first and act only when the
 * adapter is ready. Enabling stores the adapter, pending intent and filter in static fields that
 * every caller shares. Tag IDs come from the intent's EXTRA_ID, and the decimal form is parsed
 * back out of the hex form.
 */
package ru.britezo.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;

public class NFCBinder 
{
	private static final char[] HEX = new char[] {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	
	private static IntentFilter[] mNdefExchangeFilters;
	private static NfcAdapter mNfcAdapter;
    private static PendingIntent mNfcPendingIntent;
    
    public static final String ADAPTER_READY = "nfc_adapter_ready";
    public static final  String ADAPTER_NOT_FOUND = "nfc_adapter_not_found";
    public static final  String ADAPTER_DISABLED = "nfc_adapter_disabled";

    public interface onNfcTagDetected
    {
    	public void onNewIntent(Intent intent);
    	public void onPause();
    	public void onResume();
    }
	
    public static boolean isNfcIntent(Intent intent)
    {
    	return NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction());
    }
       
    public static void enableNFCForegroundMode(Activity activity)
    {
    	if (activity != null)
    		if (nfcAdapterState(activity) == ADAPTER_READY)
    			{
    			mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
    		
    			// The intent relaunches this same activity class with SINGLE_TOP, so the running
    			// instance gets the tag as a new intent.
    			mNfcPendingIntent = PendingIntent.getActivity(activity, 0, 
		        new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		
    			// Only tag-discovered actions are dispatched, matching the check in isNfcIntent.
    			mNdefExchangeFilters = new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
    		    mNfcAdapter.enableForegroundDispatch(activity, mNfcPendingIntent, mNdefExchangeFilters, null);
    			}
    }
    
	public static void disableNFCForegroundMode(Activity activity)
    {
	if (activity != null)
		if (nfcAdapterState(activity) == ADAPTER_READY)
		    		NfcAdapter.getDefaultAdapter(activity).disableForegroundDispatch(activity);
    }
	
   public static String nfcAdapterState(Activity activity)
   {
	   if (activity != null)
	   {
		   if (NfcAdapter.getDefaultAdapter(activity) != null)
			   if  (NfcAdapter.getDefaultAdapter(activity).isEnabled())
				   return ADAPTER_READY;
			   else return ADAPTER_DISABLED;
		   else return ADAPTER_NOT_FOUND;
	   }
	   // A null activity is reported the same way as a device with no adapter.
	   return ADAPTER_NOT_FOUND;
   }
   
   public static String getHexTagId(Intent intent)
   {
   String id = null;
   if (intent != null)
	{
		byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		if (tagId != null)
			id = getHexString(tagId);
	}
   return id;
   }
   
   public static String getDecTagId(Intent intent, boolean leadingZeroes)
   {
   String id = null;
   
   if (intent != null && intent.getByteArrayExtra(NfcAdapter.EXTRA_ID) != null)
	{
		byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		String hexId = getHexTagId(intent);
		long decId = 0;
		// bytes are read in reverse order; for non 4-byte ids the first three bytes are used with 0x88 as the low byte
		 switch (tagId.length)
		 {
		   // Example: bytes 04 A1 B2 C3 give hex "04A1B2C3", which is parsed as "C3B2A104". Any
		   // non-4-byte ID needs at least three bytes for these substrings.
		   case 4:  decId = Long.parseLong
	   	    		(hexId.substring(6,8)+
	   		        hexId.substring(4,6)+
	   			    hexId.substring(2,4)+
	   			    hexId.substring(0,2), 16);
	   	              break;
			
		    default: decId = Long.parseLong
    		(hexId.substring(4,6)+
	        hexId.substring(2,4)+
		    hexId.substring(0,2)+"88", 16);
		    break;
		        }
		// Ten digits fit the largest 4-byte value, 4294967295.
		id = leadingZeroes ? String.format("%010d", decId) : 
			Long.toString(decId);
	}
   return id;
   }
     
    private static String getHexString(byte[] raw) 
    {       
      final StringBuffer hex = new StringBuffer(2 * raw.length); 
      
      for (int i=0; i<raw.length; i++) 
      {
        for (int j=1; j>=0; j--) 
        {
          // The high nibble comes first, when j is 1. The mask drops sign extension, so byte -1
          // shifted right by 4 still gives 15, which is 'F'.
          hex.append(HEX[(raw[i] >> (j*4)) & 0xF]);
        }
      } 
      return hex.toString(); 
    }	
}
