/*
 * Runs a registration flow with the user and the server, posting to a "/migrateAccount" path.
 * handleAction puts a two-button prompt on screen through postEvent, with this object as its
 * handler. handleActionResult reacts to the outcome: it opens the profile form, refreshes the main
 * screen, or shows contact details read through the channel service. registerAccount builds a
 * url-encoded form from ProfileData and posts it for the current user. It then turns the HTTP
 * outcome into a ProfileResult. The random uuid is fixed at construction, so every post made by
 * one instance carries the same value.
 */
package renralia;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Vector;

public final class AccountRegistrar
      implements ActionHandler
{
   /**
    * Shared by every method: UI notifications, status, the HTTP client and request dispatcher, and
    * the channel service all come from here.
    */
   private Session session;
   
   /**
    * Sent as the first form field of every registerAccount body and never changed after the
    * constructor.
    */
   private final String uuid;
   
   
   public AccountRegistrar(Session session)
   {
      this.session = session;

      // 32 random decimal digits identifying this registration
      StringBuffer sb = new StringBuffer();
      // Each nextInt(10) gives a digit from 0 to 9, so the string is always exactly 32 characters
      // long. Leading zeros are kept because it is built as text, not as a number.
      SecureRandom r = new SecureRandom();
      for(int i = 0; i < 32; i++)
      {
         sb.append(r.nextInt(10));
      }
      
      this.uuid = sb.toString();
   }
   
   
   /**
    * Matches the private action codes at the end of the class, and any other code does nothing.
    * Three of the codes post a prompt through postEvent carrying the same code. SendSMSCode only
    * sets the session status and shows the wait text.
    */
   public void handleAction(int action)
   {
      switch(action)
      {
         case OpenProfileForm:
            postEvent(action, AppConstants.migrationNotMigratedText, AppConstants.yesMenuText, AppConstants.noMenuText);
            break;
            
         case ValidatePhone:
            postEvent(action, AppConstants.migrationNotConfirmedText, AppConstants.okMenuText, AppConstants.howToDoMenuText);
            break;

         case SendSMSCode:
         {
            session.setStatus((byte) 1, null);
            session.notifyUi(33, AppConstants.subscrWaitText);
            break;
         }

         case ValidateEmail:
         {
            session.setStatus((byte) 1, null);
            postEvent(action, AppConstants.migrationExpiredText, AppConstants.yesMenuText, AppConstants.noMenuText);
            break;
         }
      }
   }
   
   
   /**
    * ValidateEmail is matched but does nothing here. Codes not listed are ignored, and for
    * ValidatePhone a true success also does nothing.
    */
   public void handleActionResult(int action, boolean success)
   {
      switch(action)
      {
         case OpenProfileForm:
         {
            if(success)
            {
               // The form is loaded before Toolkit is given it as the pending window.
               ProfileEditForm form = new ProfileEditForm(session);
               form.load();
               Toolkit.setPendingWindow(form);
            }
            else
            {
               MainScreen.getInstance().refresh();
            }
            break;
         }
         
         case ValidateEmail:
         {
            break;
         }
         
         case ValidatePhone:
         {
            if (!success)
            {
               // lookupContactInfo shows progress while it runs and may return all fields null. In
               // that case showFieldErrors shows no message.
               ContactInfo ci = lookupContactInfo();
               showFieldErrors(ci.email, ci.mobile, ci.mobileInfo);
            }
            break;
         }
      }
   }
   
   
   /**
    * Packs the action code, the message and both button labels into a PostEvent whose handler is
    * this object, then hands it to the session UI under code 23.
    */
   private void postEvent(int action, String message, String confirmText, String cancelText)
   {
      PostEvent pe = new PostEvent();
      pe.handler = this;
      pe.code = action;
      pe.message = message;
      pe.confirmLabel = confirmText;
      pe.cancelLabel = cancelText;
      session.notifyUi(23, pe);
   }


   /**
    * Shows at most one message. If both mobile and email are non-empty, the combined text gets %1
    * as the email and %2 as mobileInfo. Otherwise a non-empty email gives the email-only text, and
    * failing that a non-empty mobileInfo gives the phone text. For example, email "a@b" with a
    * null mobile shows the email text. With email empty and mobileInfo empty, nothing is shown
    * even when mobile is set.
    */
   public static void showFieldErrors(String email, String mobile, String mobileInfo)
   {
      if(!DateTextUtil.isEmpty(mobile) && !DateTextUtil.isEmpty(email))
      {
         String msg = DateTextUtil.replaceAll(AppConstants.migrationEndEmailAndPhoneText, "%1", email);
         msg = DateTextUtil.replaceAll(msg, "%2", mobileInfo);
         MainScreen.showMessage(msg);
         return;
      }
      
      if(!DateTextUtil.isEmpty(email))
      {
         String msg = DateTextUtil.replaceAll(AppConstants.migrationEndEmailText, "%1", email);
         MainScreen.showMessage(msg);
         return;
      }
      
      if(!DateTextUtil.isEmpty(mobileInfo))
      {
         String msg = DateTextUtil.replaceAll(AppConstants.migrationEndPhoneText, "%1", mobileInfo);
         MainScreen.showMessage(msg);
      }
   }
   
   
   /**
    * Status 0 means the HTTP exchange finished and responseCode is set. Status 1 means the request
    * itself failed, and status 2 means an encoding or JSON parse failure. Only 200 and 400 bodies
    * are read; any other code returns status 0 with no token and no error flags.
    */
   public ProfileResult registerAccount(ProfileData pData)
   {
      final ProfileResult result = new ProfileResult();
      
      
      String postBody;
      try
      {
         StringBuffer pb = new StringBuffer();
         pb.append("uuid=").append(uuid);
         // Optional text fields are appended only when non-empty, so the server gets no key at all
         // rather than an empty value.
         if(!DateTextUtil.isEmpty(pData.nick))
         {
            pb.append("&nick=").append(PersonClient.encodeField(pData.nick));
         }
         if(!DateTextUtil.isEmpty(pData.name))
         {
            pb.append("&name=").append(PersonClient.encodeField(pData.name));
         }
         if(!DateTextUtil.isEmpty(pData.surname))
         {
            pb.append("&surname=").append(PersonClient.encodeField(pData.surname));
         }
         if(!DateTextUtil.isEmpty(pData.password))
         {
            pb.append("&password=").append(PersonClient.encodeField(pData.password));
         }
         if(!DateTextUtil.isEmpty(pData.email))
         {
            pb.append("&email=").append(PersonClient.encodeField(pData.email));
         }
         if(!DateTextUtil.isEmpty(pData.phone))
         {
            pb.append("&phone=").append(PersonClient.encodeField(pData.phone));
         }
         // Flags are always sent. enableAol, acceptTos, personalDataAnalyzing and termsCommercial
         // map true to '1' and false to '0'. gender maps true to '2' and false to '1', and
         // labelType maps true to '1' and false to '2'.
         pb.append("&enableAol=").append(pData.enableAol ? '1' : '0');
         // The birth values are appended as they are, with no encoding.
         pb.append("&birthday=").append(pData.birthDay);
         pb.append("&birthmonth=").append(pData.birthMonth);
         pb.append("&birthyear=").append(pData.birthYear);
         pb.append("&gender=").append(pData.gender ? '2' : '1');
         pb.append("&labelType=").append(pData.labelType ? '1' : '2');
         if(!DateTextUtil.isEmpty(pData.city))
         {
            pb.append("&city=").append(PersonClient.encodeField(pData.city));
         }
         if(!DateTextUtil.isEmpty(pData.education))
         {
            // An UnsupportedEncodingException from any encoder in this block returns status 2
            // before anything is sent.
            pb.append("&education=").append(UrlEncodedFlags.encodeUrl(pData.education, "UTF-8"));
         }
         if(!DateTextUtil.isEmpty(pData.profession))
         {
            pb.append("&profession=").append(UrlEncodedFlags.encodeUrl(pData.profession, "UTF-8"));
         }
         pb.append("&acceptTos=").append(pData.acceptTos ? '1' : '0');
         pb.append("&personalDataAnalyzing=").append(pData.personalDataAnalyzing ? '1' : '0');
         pb.append("&termsCommercial=").append(pData.termsCommercial ? '1' : '0');
         
         postBody = pb.toString();
      }
      catch (UnsupportedEncodingException ex)
      {
         result.status = 2;
         return result;
      }
       

      // Built from the account settings base plus the current uin.
      String url = session.userSettings.getAccountSettings()
            + "/migrateAccount/user," + session.getCurrentUin();
      
      RequestDispatcher rd = session.getRequestDispatcher();
      HttpRequestBase httpRequest = rd.buildRequest(url, false, true);
      httpRequest.setDefaultHeader("Content-Type", "application/x-www-form-urlencoded");
      
      // The body is sent as UTF-8 bytes.
      session.httpClient.post(httpRequest, ByteCodec.encode(postBody, "UTF-8"));
      
      // A non-zero result returns status 1 with responseCode left unset.
      if(httpRequest.getResult() != 0)
      {
         result.status = 1;
         return result;
      }
      
      // Status and responseCode are recorded before the body is parsed. A later parse failure
      // changes the status to 2 but keeps the code.
      result.status = 0;
      result.responseCode = httpRequest.getResponseCode();
      switch(result.responseCode)
      {
         case 200:
         {
            // parsuj wynik 
            try
            {
               JsonObject jo = new JsonObject(httpRequest.getResponseText());
               // token stays null when the "msisdnToken" key is absent.
               result.token = jo.getObject("result").optString("msisdnToken", null);
            }
            catch (JsonException e)
            {
               result.status = 2;
            }
            
            break;
         }


         case 400:
         {
            try
            {
               JsonObject jo = new JsonObject(httpRequest.getResponseText());
               // Each string in result.errorData sets the matching flag. Unknown names are ignored
               // and repeats are harmless. For example, ["nick","email"] sets nickError and
               // emailError. "personalDataAnalyzing" sets personalDataError and "termsCommercial"
               // sets termsError.
               JsonArray ea = jo.getObject("result").getArray("errorData");
               for (int i = 0; i < ea.length(); i++)
               {
                  String error = ea.getString(i);
                  if (error.equals("nick"))
                  {
                     result.nickError = true;
                  }
                  else if (error.equals("name"))
                  {
                     result.nameError = true;
                  }
                  else if (error.equals("surname"))
                  {
                     result.surnameError = true;
                  }
                  else if (error.equals("password"))
                  {
                     result.passwordError = true;
                  }
                  else if (error.equals("email"))
                  {
                     result.emailError = true;
                  }
                  else if (error.equals("phone"))
                  {
                     result.phoneError = true;
                  }
                  else if (error.equals("city"))
                  {
                     result.cityError = true;
                  }
                  else if (error.equals("education"))
                  {
                     result.educationError = true;
                  }
                  else if (error.equals("profession"))
                  {
                     result.professionError = true;
                  }
                  else if (error.equals("acceptTos"))
                  {
                     result.acceptTosError = true;
                  }
                  else if (error.equals("personalDataAnalyzing"))
                  {
                     result.personalDataError = true;
                  }
                  else if (error.equals("termsCommercial"))
                  {
                     result.termsError = true;
                  }
                  else if (error.equals("birthDay"))
                  {
                     result.birthDayError = true;
                  }
                  else if (error.equals("birthMonth"))
                  {
                     result.birthMonthError = true;
                  }
                  else if (error.equals("birthYear"))
                  {
                     result.birthYearError = true;
                  }
               }
            }
            catch (JsonException e2)
            {
               result.status = 2;
            }
         }
         break;
         
      }
      
      return result;
   }
   
   
   /**
    * Only the first channel is read, and its type decides whether its value becomes email or
    * mobile. registerToken is called for mobileInfo only when that channel is a mobile. Any
    * exception is swallowed and leaves whatever fields were already set. The progress indicator is
    * hidden on both paths because the empty catch falls through to hideProgress.
    */
   private ContactInfo lookupContactInfo()
   {
      ContactInfo ci = new ContactInfo();
      MainScreen.getInstance();
      MainScreen.showProgress(AppConstants.loadingText);
      try
      {
         ChannelService ch = session.getChannelService();
         Vector channels = ch.listChannels();
         if(channels.size() > 0)
         {
            Channel channel = (Channel) channels.elementAt(0);
            if("email".equalsIgnoreCase(channel.type))
            {
               ci.email = channel.value;
            }
            else if("mobile".equalsIgnoreCase(channel.type))
            {
               ci.mobile = channel.value;
            }  
         }
         if(ci.mobile != null)
         {
            // retrieve info on mobile
            ci.mobileInfo = ch.registerToken(ci.mobile, "mobile");
         }
      }
      catch(Exception e)
      {
      }
      MainScreen.getInstance();
      MainScreen.hideProgress();
      return ci;
   }
   
   
   /**
    * Codes posted through postEvent and matched in both handleAction and handleActionResult.
    */
   private static final int
      OpenProfileForm = 0,
      ValidatePhone = 2,
      SendSMSCode = 4,
      ValidateEmail = 8;
}
