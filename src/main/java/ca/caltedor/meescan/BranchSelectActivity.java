/*
 * Lists the session's branches and lets the user pick one; the list holds either all branches or
 * only those whose open-hours fields pass a check. Each row shows the name, address and phone,
 * plus a map image that BitmapLoadTask downloads off the main thread and rounds before display.
 * The row's ImageView tag names the one task allowed to fill that row. Tapping a row stores its
 * branch code in AppState and opens LoginActivity. On creation, the row that matches the stored
 * branch code is marked checked.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class BranchSelectActivity extends AppCompatActivity
{
   private BranchAdapter branchAdapter;
   /**
    * Kept so that the anonymous click listener can start LoginActivity with the activity as its
    * context.
    */
   private final Context activityContext = this;

   /**
    * A raw AsyncTask: doInBackground takes the URL as its first parameter and runs on a worker
    * thread, and onPostExecute runs on the main thread and hands the bitmap to showBitmap.
    */
   private class BitmapLoadTask extends AsyncTask
   {
      final ImageView imageView;
      BitmapLoadTask(ImageView imageView)
      {
         this.imageView = imageView;
      }

      private Bitmap roundCorners(Bitmap src)
      {
         //Rounds the corners of the bitmap
         Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(output);
         final Paint paint = new Paint();
         final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
         final RectF rectF = new RectF(rect);
         paint.setAntiAlias(true);
         canvas.drawARGB(0, 0, 0, 0);
         paint.setColor(0xffffffff);
         // Paints an opaque white rounded rectangle whose corner radii are a fifth of each side,
         // for example 80 by 80 pixels for a 400 by 400 image. With SRC_IN, the bitmap is then
         // kept only where that shape was drawn, so the corners stay transparent.
         canvas.drawRoundRect(rectF, rectF.width()/5, rectF.height()/5, paint);
         paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
         canvas.drawBitmap(src, rect, rect, paint);
         return output;
      }

      @Override
      protected Bitmap doInBackground(Object[] params)
      {
         return downloadBitmap((String[])params);
      }

      @Override
      protected void onPostExecute(Object result)
      {
         showBitmap((Bitmap)result);
      }

      @SuppressWarnings("SameParameterValue")
      protected Bitmap downloadBitmap(String... url) {
         try
         {
            java.net.URL url_ = new URL(url[0]);
            HttpsURLConnection conn = (HttpsURLConnection)url_.openConnection();
            // Connecting and reading may each wait up to 60 seconds.
            conn.setReadTimeout(60000);
            conn.setConnectTimeout(60000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "image/png");
            conn.setRequestMethod("GET");
            // Logs only the host and path, so the query string with its key stays out of the log.
            Log.d("BranchSelect", "GET " + url_.getHost() + url_.getPath());
            try (InputStream is = new BufferedInputStream(conn.getInputStream()))
            {
               return BitmapFactory.decodeStream(is);
            }
         } catch (Exception e)
         {
            e.printStackTrace();
            return null;
         }
      }

      /**
       * Only the task that the row's map view last started sets its bitmap, so a recycled row
       * never shows another branch's map.
       */
      protected void showBitmap(Bitmap bitmap)
      {
         if (bitmap != null && imageView.getTag() == this)
            imageView.setImageBitmap(roundCorners(bitmap));
      }
   }

   private class BranchAdapter extends ArrayAdapter
   {
      private final Context context;
      /**
       * The same list that is passed to the superclass, so positions here and in getItem agree.
       */
      private final ArrayList branches;

      BranchAdapter(Context context, ArrayList branches)
      {
         super(context, R.layout.branch_list_item, branches);
         this.branches = branches;
         this.context = context;
      }

      /**
       * Reuses convertView when given. The map starts hidden and empty on every bind, including for
       * recycled rows.
       */
      @Override
      public View getView(final int position, View convertView, ViewGroup parent)
      {
         if (convertView == null)
         {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.branch_list_item, parent, false);
         }

         Branch branch = (Branch)branches.get(position);
         if (branch != null)
         {
            TextView nameView = convertView.findViewById(R.id.branch_list_name);
            nameView.setText(branch.getName());
            TextView addressView = convertView.findViewById(R.id.branch_list_address);
            addressView.setText(branch.getAddress());
            TextView phoneView = convertView.findViewById(R.id.branch_list_phone);
            phoneView.setText(branch.getPhone());
            ImageView map = convertView.findViewById(R.id.branch_list_map);
            map.setVisibility(View.INVISIBLE);
            map.setImageDrawable(null);
            map.setTag(null);
            // A branch with either coordinate exactly 0.0 gets no map, and its image view stays
            // hidden.
            if (branch.latitude != 0.0 && branch.longitude != 0.0)
            {

               try
               {
                  // Reads the key and base URL from manifest metadata and falls back to built-in
                  // values. A missing metadata bundle throws NullPointerException, which is caught
                  // and leaves the map hidden.
                  ApplicationInfo app = BranchSelectActivity.this.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                  Bundle bundle = app.metaData;
                  final String API_KEY = bundle.getString("ca.caltedor.meescan.API_KEY", MeescanApplication.decrypt("SRQbzPBblqb0njIjvlYxVgQVTcqPiGhkIAi4fRLdangKIwIICau49O=="));
                  final String API_URL = bundle.getString("ca.caltedor.meescan.API_URL", MeescanApplication.decrypt("q1aIl9I4cdojsbscEAfGd1tJIE+4J4gc")) + "/branchLocationMap?";
                  // Library and branch codes are upper-cased, and the query asks for a 200 by 200
                  // map at scale 2.
                  String URI_STR = API_URL + "library_code=" + AppState.getInstance().getLibraryCodeOrEmpty().toUpperCase();
                  URI_STR += "&branch_code=" + branch.code.toUpperCase();
                  URI_STR += "&size_x=200" + "&size_y=200";
                  URI_STR += "&scale=2" + "&api_key=" + API_KEY;
                  // The map is shown only after the URL is built. A null branch code throws first
                  // and leaves it hidden.
                  map.setVisibility(View.VISIBLE);
                  BitmapLoadTask task = new BitmapLoadTask(map);
                  // The tag is set before execute, so when this task finishes, showBitmap sees
                  // itself as the row's current task. A later bind replaces or clears the tag, and
                  // the stale result is then dropped.
                  map.setTag(task);
                  task.execute(new String[]{URI_STR});
               } catch(NullPointerException | PackageManager.NameNotFoundException ignored){}
            }
         }
         return convertView;
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_select_branch);
      ListView listView = findViewById(R.id.list_branches);
      ArrayList showBranches;
      // A branch is kept only when openTime and openStart are set, openWindow is positive, and
      // openTime is at most openStart plus openWindow. For example, openStart 9.0 with openWindow
      // 8.0 keeps openTime 16.5 and drops 17.5. There is no lower bound, so an earlier time also
      // passes.
      if(AppState.getInstance().showOpenOnly)
      {
         showBranches = new ArrayList<>();
         for (Object o : AppState.getInstance().branches)
         {
            Branch checkBranch = (Branch) o;
            if ((checkBranch.openTime != null) && (checkBranch.openStart != null) && checkBranch.openWindow > 0.0)
               if (checkBranch.openTime <= (checkBranch.openStart + checkBranch.openWindow))
                  showBranches.add(checkBranch);
         }
      }
      else showBranches = new ArrayList<>(AppState.getInstance().branches);
      // When not filtering, the adapter shows a copy of the session list, so a location fix that
      // re-sorts that list while this screen is up leaves the rows and taps in step.
      branchAdapter = new BranchAdapter(this, showBranches);
      listView.setAdapter(branchAdapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView parent, View view, int pos, long id)
         {
            // Reads from the adapter, which holds the filtered or copied list, so pos maps to the
            // row that was tapped.
            Branch branch = (Branch)branchAdapter.getItem(pos);
            if (branch != null)
            {
               // The branch code is stored before LoginActivity starts; this screen is not
               // finished, so it stays in the back stack.
               AppState.getInstance().setBranchCode(branch.code);
               Intent intent = new Intent(activityContext, LoginActivity.class);
               startActivity(intent);
            }
         }
      });
      // Checks the first shown branch whose code equals the stored one. If none match, or the
      // stored branch was filtered out, no row is checked.
      String curBranch = AppState.getInstance().getBranchCodeOrEmpty();
      for (int i = 0; i < showBranches.size(); i++)
      {
         Branch branch = (Branch)showBranches.get(i);
         if (branch.code.equals(curBranch))
         {
            listView.setItemChecked(i, true);
            break;
         }
      }
   }
}
