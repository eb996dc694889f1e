/*
 * extraData has the raw Hashtable type, so its keys and values are unchecked.
 */
package ca.caltedor.meescan;

import java.util.Hashtable;

/**
 * Reports whether a pickup request may go on, with any extra data to send with it.
 */
interface ExtraDataCallback
{
   void onResult(boolean proceed, Hashtable extraData);
}
