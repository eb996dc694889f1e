/*
 * Collects a name, a message and a category choice and submits them through AppState.sendFeedback.
 * On success, the callback shows a dialog whose dismissal closes the screen with the same slide
 * transition used for Back. On failure, it shows the returned message in an error dialog and
 * leaves the form open for another try.
 */
package ca.caltedor.meescan;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class FeedbackActivity extends AppCompatActivity
{
   private EditText nameField;
   private EditText messageField;
   private RadioGroup categoryGroup;

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
      overridePendingTransition(R.anim.anim_slide_to_left, R.anim.anim_slide_out_to_right);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_feedback);
      nameField = findViewById(R.id.name_field);
      messageField = findViewById(R.id.message_field);
      categoryGroup = findViewById(R.id.category_group);
   }

   public void onSubmit(View view)
   {
      final FeedbackActivity activity = this;
      String name = nameField.getText().toString();
      String message = messageField.getText().toString();
      // The category is the checked button's position among the group's children, not its view ID,
      // so the third child gives 2. With nothing checked the ID is -1, findViewById returns null
      // and indexOfChild gives -1.
      int catID = categoryGroup.indexOfChild(categoryGroup.findViewById(categoryGroup.getCheckedRadioButtonId()));
      AppState.getInstance().sendFeedback(message, name, catID, new ActionCallback()
      {
         @Override
         public void onResult(boolean success, String msg)
         {
            if(success)
            {
               AlertDialog.Builder builder = new AlertDialog.Builder(activity);
               builder.setTitle(getString(R.string.alert_success_title));
               builder.setPositiveButton(R.string.command_ok, null);
               // Any dismissal, whether through OK or otherwise, finishes the activity; the OK
               // button itself has no listener.
               builder.setOnDismissListener(new DialogInterface.OnDismissListener()
               {
                  @Override
                  public void onDismiss(DialogInterface dialog)
                  {
                     finish();
                     overridePendingTransition(R.anim.anim_slide_to_left, R.anim.anim_slide_out_to_right);
                  }
               });
               builder.show();

            }
            else
            {
               AlertDialog.Builder builder = new AlertDialog.Builder(activity);
               builder.setTitle(getString(R.string.alert_error_title));
               builder.setMessage(msg);
               builder.setPositiveButton(R.string.command_ok, null);
               builder.show();
            }
         }
      });
   }
}
