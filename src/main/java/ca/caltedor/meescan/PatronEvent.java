/*
 * Gson reads and writes these fields by name. Renaming one changes its key, and history stored
 * earlier no longer fills it.
 */
package ca.caltedor.meescan;

/**
 * One login of the history, stored with Gson.
 */
class PatronEvent
{
   String code;
   String label;
   String name;
   String pin;
   boolean useLoginProvider;
   String curbsideEmail;
   String curbsidePhone;

   PatronEvent(String code, String label, String name, String pin, boolean useLoginProvider, String curbsideEmail, String curbsidePhone)
   {
      this.code = code;
      this.label = label;
      this.name = name;
      this.pin = pin;
      this.useLoginProvider = useLoginProvider;
      this.curbsideEmail = curbsideEmail;
      this.curbsidePhone = curbsidePhone;
   }
}
