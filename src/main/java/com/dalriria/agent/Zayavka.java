/*
 * Collects a request form from the user, checks that each shown field is filled, and posts the
 * entries to a fixed HTTPS endpoint as a boundary-separated body. onCreate hides the views that
 * the chosen variant does not use. The send button rebuilds the shared stringBuilder one field at
 * a time through AddField, which stops at the first empty value and shows an alert. Once every
 * field passes, a WaitTask runs the network send in Run and reports back through onFinish, which
 * treats an empty error string as success. The POST is made at most twice, and the second attempt
 * happens only when the first response code is not 200.
 */
package com.dalriria.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

/**
 * Request form with three variants chosen by the "which" extra. 1 and 2 ask for company details
 * plus the name of the accounting system, and 3 asks only for contact person and e-mail. The
 * activity finishes with RESULT_OK and the same "which" on a successful send, or with
 * RESULT_CANCELED on cancel.
 */
public final class Zayavka extends Activity {
   /**
    * Accumulates the message text as "label: value<br>" entries. It is shared by the send click
    * handler, AddField and the background Run, so it is cleared at the start of each send press.
    */
   private final StringBuilder stringBuilder = new StringBuilder();
   private int which;

   @Override
   public final void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.setContentView(R.layout.dialog_zayavka);
      this.setTitle("Заполните пожалуйста заявку");
      // Defaults to 1 when the extra is absent. Any value other than 1, 2 or 3 hides no views, and
      // the send handler then checks no fields, so only the comment is sent and the subject part
      // is left empty.
      this.which = this.getIntent().getIntExtra("which", 1);
      // Variants 1 and 2 differ only in which of the two system-name pairs stays visible: variant
      // 1 keeps the _1c pair and variant 2 keeps the _no1c pair.
      if (this.which == 1) {
         this.findViewById(R.id.textView_no1c).setVisibility(View.GONE);
         this.findViewById(R.id.editText_no1c).setVisibility(View.GONE);
      } else if (this.which == 2) {
         this.findViewById(R.id.textView_1c).setVisibility(View.GONE);
         this.findViewById(R.id.editText_1c).setVisibility(View.GONE);
      } else if (this.which == 3) {
         // Variant 3 leaves only the person, e-mail and comment views visible, which matches the
         // two checks the send handler makes for it.
         this.findViewById(R.id.textView_1c).setVisibility(View.GONE);
         this.findViewById(R.id.editText_1c).setVisibility(View.GONE);
         this.findViewById(R.id.textView_no1c).setVisibility(View.GONE);
         this.findViewById(R.id.editText_no1c).setVisibility(View.GONE);
         this.findViewById(R.id.textView_company).setVisibility(View.GONE);
         this.findViewById(R.id.editText_company).setVisibility(View.GONE);
         this.findViewById(R.id.textView_city).setVisibility(View.GONE);
         this.findViewById(R.id.editText_city).setVisibility(View.GONE);
         this.findViewById(R.id.textView_telefon).setVisibility(View.GONE);
         this.findViewById(R.id.editText_telefon).setVisibility(View.GONE);
         this.findViewById(R.id.textView_kpk).setVisibility(View.GONE);
         this.findViewById(R.id.editText_kpk).setVisibility(View.GONE);
      }

      this.findViewById(R.id.buttonAnketa1CCancel).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // No intent is attached, so the caller gets no "which".
            Zayavka.this.setResult(RESULT_CANCELED);
            Zayavka.this.finish();
         }
      });
      this.findViewById(R.id.buttonAnketa1CSend).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // Cleared first because an earlier press may have left partial entries behind after a
            // failed check or a failed send.
            Zayavka.this.stringBuilder.setLength(0);
            if (Zayavka.this.which == 1) {
               // Each check appends its field only if the trimmed text is non-empty. The first
               // empty field shows an alert and returns, so nothing is sent and later fields are
               // not checked. The order of these calls is the order of lines in the message.
               if (!Zayavka.this.AddField("Название вашей 1С", ((TextView)Zayavka.this.findViewById(R.id.editText_1c)).getText().toString().trim())) {
                  return;
               }

               if (!Zayavka.this.AddField("Название компании", ((TextView)Zayavka.this.findViewById(R.id.editText_company)).getText().toString().trim())) {
                  return;
               }

               if (!Zayavka.this.AddField("Город", ((TextView)Zayavka.this.findViewById(R.id.editText_city)).getText().toString().trim())) {
                  return;
               }

               if (!Zayavka.this.AddField("Контактное лицо", ((TextView)Zayavka.this.findViewById(R.id.editText_person)).getText().toString().trim())) {
                  return;
               }

               if (!Zayavka.this.AddField("Телефон", ((TextView)Zayavka.this.findViewById(R.id.editText_telefon)).getText().toString().trim())) {
                  return;
               }

               if (!Zayavka.this.AddField("E-mail", ((TextView)Zayavka.this.findViewById(R.id.editText_email)).getText().toString().trim())) {
                  return;
               }

               if (!Zayavka.this.AddField("Количество КПК", ((TextView)Zayavka.this.findViewById(R.id.editText_kpk)).getText().toString().trim())) {
                  return;
               }
            } else if (Zayavka.this.which == 2) {
               // Same sequence as variant 1, except that the first field is read from
               // editText_no1c under a different label.
               if (!Zayavka.this.AddField("Название вашей учетной системы", ((TextView)Zayavka.this.findViewById(R.id.editText_no1c)).getText().toString().trim())) {
                  return;
               }

               if (!Zayavka.this.AddField("Название компании", ((TextView)Zayavka.this.findViewById(R.id.editText_company)).getText().toString().trim())) {
                  return;
               }

               if (!Zayavka.this.AddField("Город", ((TextView)Zayavka.this.findViewById(R.id.editText_city)).getText().toString().trim())) {
                  return;
               }

               if (!Zayavka.this.AddField("Контактное лицо", ((TextView)Zayavka.this.findViewById(R.id.editText_person)).getText().toString().trim())) {
                  return;
               }

               if (!Zayavka.this.AddField("Телефон", ((TextView)Zayavka.this.findViewById(R.id.editText_telefon)).getText().toString().trim())) {
                  return;
               }

               if (!Zayavka.this.AddField("E-mail", ((TextView)Zayavka.this.findViewById(R.id.editText_email)).getText().toString().trim())) {
                  return;
               }

               if (!Zayavka.this.AddField("Количество КПК", ((TextView)Zayavka.this.findViewById(R.id.editText_kpk)).getText().toString().trim())) {
                  return;
               }
            } else if (Zayavka.this.which == 3) {
               // Variant 3 requires only the contact person and e-mail.
               if (!Zayavka.this.AddField("Контактное лицо", ((TextView)Zayavka.this.findViewById(R.id.editText_person)).getText().toString().trim())) {
                  return;
               }

               if (!Zayavka.this.AddField("E-mail", ((TextView)Zayavka.this.findViewById(R.id.editText_email)).getText().toString().trim())) {
                  return;
               }
            }

            // The comment is optional and is appended even when empty, with no trailing <br>, so
            // it is always the last line of the message.
            Zayavka.this.stringBuilder.append("Комментарий: ").append(((TextView)Zayavka.this.findViewById(R.id.editText_comment)).getText().toString().trim());
            (new WaitTask(new ProgressDialog(Zayavka.this)) {
               @Override
               public void Run() throws Exception {
                  // A random UUID with its dashes removed gives a 32-hex-character boundary. For
                  // example, 123e4567-e89b-12d3-a456-426614174000 becomes
                  // 123e4567e89b12d3a456426614174000.
                  String boundary = UUID.randomUUID().toString().replace("-", "");
                  // The body has a subject part and a message part. Each part opens with
                  // "--boundary", a Content-Disposition line and a blank line, all with \n line
                  // endings, and the payload ends with a closing "--boundary".
                  String body = "--" + boundary + "\n" + "Content-Disposition: name=\"subject\"" + "\n\n";
                  if (Zayavka.this.which == 1) {
                     body = body + "Заявка с КПК на подключение к 1С";
                  } else if (Zayavka.this.which == 2) {
                     body = body + "Заявка с КПК на подключение к другой системе";
                  } else if (Zayavka.this.which == 3) {
                     body = body + "Заявка с КПК вести учет только на КПК";
                  }

                  body = body + "\n--" + boundary + "\n" + "Content-Disposition: name=\"message\"" + "\n\n";
                  body = body + Zayavka.this.stringBuilder.toString();
                  String payload = body + "\n--" + boundary;
                  // Connect timeout is 10 s and read timeout is 60 s. Caching is off, and the
                  // request is a POST whose Content-Type header carries the boundary.
                  HttpsURLConnection connection = (HttpsURLConnection)(new URL("https://forms.vendor.example/anketa/c1.php")).openConnection();
                  connection.setConnectTimeout(10000);
                  connection.setReadTimeout(60000);
                  connection.setDoOutput(true);
                  connection.setDoInput(true);
                  connection.setUseCaches(false);
                  connection.setDoOutput(true);
                  connection.setRequestMethod("POST");
                  connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                  connection.setRequestProperty("Charset", "UTF-8");
                  // The length is the byte count from getBytes() in the default charset, which is
                  // also the charset the OutputStreamWriter below uses. With Cyrillic labels, this
                  // byte count is larger than the character count.
                  connection.setRequestProperty("Content-Length", "" + payload.getBytes().length);
                  OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                  writer.write(payload);
                  writer.flush();
                  writer.close();
                  // -2 marks "no response code". If getResponseCode throws, the exception is
                  // swallowed and the value stays -2, which leads into the second attempt.
                  int firstCode = -2;

                  try {
                     firstCode = connection.getResponseCode();
                  } catch (Exception ignored) {
                  }

                  // Retry once if the first attempt did not return 200
                  if (firstCode != 200) {
                     // The first connection is released before a second POST sends the identical
                     // payload with the same boundary and settings.
                     connection.disconnect();
                     HttpsURLConnection retryConnection = (HttpsURLConnection)(new URL("https://forms.vendor.example/anketa/c1.php")).openConnection();
                     retryConnection.setConnectTimeout(10000);
                     retryConnection.setReadTimeout(60000);
                     retryConnection.setDoOutput(true);
                     retryConnection.setDoInput(true);
                     retryConnection.setUseCaches(false);
                     retryConnection.setDoOutput(true);
                     retryConnection.setRequestMethod("POST");
                     retryConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                     retryConnection.setRequestProperty("Charset", "UTF-8");
                     retryConnection.setRequestProperty("Content-Length", "" + payload.getBytes().length);
                     OutputStreamWriter retryWriter = null;
                     // If writing fails, the writer and the connection are closed before the
                     // exception is rethrown out of Run.
                     try {
                        retryWriter = new OutputStreamWriter(retryConnection.getOutputStream());
                        retryWriter.write(payload);
                        retryWriter.flush();
                        retryWriter.close();
                     } catch (Exception e) {
                        if (retryWriter != null) {
                           try {
                              retryWriter.close();
                           } catch (Exception ignored) {
                           }
                        }
                        retryConnection.disconnect();
                        throw e;
                     }

                     int responseCode;
                     // A failure to read the second response code also disconnects before
                     // rethrowing.
                     try {
                        responseCode = retryConnection.getResponseCode();
                     } catch (Exception e) {
                        retryConnection.disconnect();
                        throw e;
                     }

                     // On a second non-200, the error stream, if the connection offers one, is
                     // read fully in 8192-char chunks, and then an exception is thrown whose
                     // message is the numeric code, for example "500".
                     if (responseCode != 200) {
                        StringBuilder errorText = new StringBuilder();
                        InputStream errorStream = retryConnection.getErrorStream();
                        if (errorStream != null) {
                           BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"), 8192);
                           char[] buffer = new char[8192];

                           // read() returns -1 at end of stream, so the loop ends there.
                           for(int read = reader.read(buffer); read > 0; read = reader.read(buffer)) {
                              errorText.append(buffer, 0, read);
                           }

                           reader.close();
                        }
                        if (errorStream != null) {
                           errorStream.close();
                        }

                        retryConnection.disconnect();
                        throw new Exception("" + responseCode);
                     }

                     retryConnection.disconnect();
                  } else {
                     // The first attempt returned 200, so no second POST is made.
                     connection.disconnect();
                  }

               }

               @Override
               public void onFinish(String error) {
                  // Any non-empty error keeps the activity open with the form still filled in, so
                  // the user can press send again.
                  if (error.length() == 0) {
                     Intent intent = new Intent();
                     intent.putExtra("which", Zayavka.this.which);
                     // "which" is returned so the caller knows which variant was sent.
                     Zayavka.this.setResult(RESULT_OK, intent);
                     Zayavka.this.finish();
                  } else {
                     // The dialog has no buttons and can be dismissed by tapping outside it,
                     // because it is cancelable.
                     final AlertDialog dialog = (new AlertDialog.Builder(Zayavka.this)).setCancelable(true).setIcon(R.drawable.back).setTitle("Ошибка").setMessage("Не удалось отправить заявку. Проверьте настройки интернета.").show();
                     // The title icon is looked up by the platform "icon" id, and tapping it also
                     // dismisses the dialog.
                     dialog.findViewById(dialog.getContext().getResources().getIdentifier("icon", "id", "android")).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View iconView) {
                           dialog.dismiss();
                        }
                     });
                  }

               }
            }).execute(new String[]{"Отправка заявки"});
         }
      });
   }

   /**
    * Returns true after appending "label: value<br>" for a non-empty value. Callers pass trimmed
    * text, so whitespace-only input counts as empty.
    */
   private final boolean AddField(String label, String value) {
      if (value.length() > 0) {
         this.stringBuilder.append(label).append(": ").append(value).append("<br>");
         return true;
      } else {
         // The alert title names the missing field in angle brackets, for example "Не заполнено
         // поле: <Город>". Its icon dismisses it the same way as the send-error dialog.
         final AlertDialog dialog = (new AlertDialog.Builder(this)).setCancelable(true).setIcon(R.drawable.back).setTitle("Не заполнено поле: <" + label + ">").show();
         dialog.findViewById(dialog.getContext().getResources().getIdentifier("icon", "id", "android")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               dialog.dismiss();
            }
         });
         // False tells the send handler to stop, leaving stringBuilder partly filled until the
         // next press clears it.
         return false;
      }
   }
}
