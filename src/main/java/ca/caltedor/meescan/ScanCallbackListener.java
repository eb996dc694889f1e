/*
 * ambiguous is a boxed Boolean and so may be null; compare it with Boolean.TRUE.
 */
package ca.caltedor.meescan;

/**
 * Reports the branch a location or beacon scan found (null for none). The flag is true when the
 * scan ended without deciding, such as several candidate branches.
 */
interface ScanCallbackListener
{
   void onScanResult(Boolean ambiguous, String location);
}
