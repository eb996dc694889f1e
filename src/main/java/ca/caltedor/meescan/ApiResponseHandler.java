/*
 * Both methods run on the main thread, so they may touch views. Each sent ApiRequest calls exactly
 * one of them.
 */
package ca.caltedor.meescan;

import org.json.JSONObject;

/**
 * Receives a server answer on the main thread: the JSON body on a 2xx status, else the status (a
 * negative one when the server could not be reached), the body's message and the body itself.
 */
interface ApiResponseHandler
{
   void onSuccess(JSONObject response);

   void onError(int status, String message, JSONObject data);
}
