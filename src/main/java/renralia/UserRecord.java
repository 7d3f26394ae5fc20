/*
 * Holds one user's profile values together with the current nick and nine slots of earlier nicks.
 * The password is kept only in encoded form, using uin as the key. Age is worked out from
 * birthYear and the time that Session reports.
 */
package renralia;

import java.util.Calendar;
import java.util.Date;

public final class UserRecord
{
   /**
    * Stays -1 until it is set. encodePassword and decodePassword both pass the current uin, so a
    * password encoded under one uin is decoded with whatever uin is current at the time. The
    * constructor encodes its empty password while uin is -1.
    */
   public int uin = -1;
   public String firstName;
   public String lastName;
   protected String nick;
   public int statusCode;
   protected String displayName;
   public int contactListVersion;
   public String email;
   public String phone;
   public String city;
   public String birthYear;
   public boolean visible = true;
   public boolean male;
   private byte[] encodedPassword;
   private byte flags;
   public int index;
   protected String[] nickHistory;
   public int count;


   public UserRecord()
   {
      encodePassword("");
      nick = AppConstants.defaultDescriptionText;
      flags = ProtocolSession.resolveStatus((byte) 2, nick);
      nickHistory = new String[9];
      index = 0;
      count = 0;
   }


   /**
    * An equal name, or null when nick is already null, changes nothing. Otherwise the old nick
    * goes into slot 0 and older entries shift down one. The shift stops at the slot already
    * holding the new name, which removes that duplicate; if the name is not present, the last slot
    * is dropped. For example, history [A,B,C,…] with nick X and setNick("B") gives [X,A,C,…] with
    * nick B.
    */
   public final void setNick(String pName)
   {
      if(pName == null ? nick == null : pName.equals(nick))
      {
         return;
      }

      int li = (nickHistory.length) - 1;
      if(pName != null && pName.length() > 0)
      {
         for(int i = 0; i < nickHistory.length; i++)
         {
            String oldName = nickHistory[i];
            if((oldName != null) && oldName.equals(pName))
            {
               li = i;
               break;
            }
         }
      }

      for(int i = li; i > 0; i--)
      {
         nickHistory[i] = nickHistory[i - 1];
      }

      nickHistory[0] = nick;
      nick = pName;
   }


   public final void setDisplayName(String pName)
   {
      displayName = pName;
   }


   /**
    * Returns displayName when it is non-empty, otherwise uin as text when it is positive,
    * otherwise null.
    */
   public final String getDisplayId()
   {
      String dn = displayName;
      if(dn != null && dn.length() > 0)
      {
         return dn;
      }
      else
      {
         if(uin > 0)
         {
            return String.valueOf(uin);
         }
         return null;
      }
   }


   public final void encodePassword(String pPassword)
   {
      encodedPassword = Session.encodeText(pPassword, uin);
   }


   public final void setEncodedPassword(byte[] pEncodedPassword)
   {
      encodedPassword = pEncodedPassword;
   }


   public final String decodePassword()
   {
      return Session.decodeText(encodedPassword, uin);
   }


   public final byte[] getEncodedPassword()
   {
      return encodedPassword;
   }


   public final boolean hasEncodedPassword()
   {
      return (encodedPassword != null && encodedPassword.length > 0);
   }


   public final void setFlags(byte pFlags)
   {
      flags = pFlags;
   }


   public final byte getFlags()
   {
      return flags;
   }


   public final String getNick()
   {
      return nick;
   }


   /**
    * Always returns ten entries. The current nick comes first when it is non-empty, followed by
    * all nine slots, nulls included. When nick is empty, the last entry is null.
    */
   public final String[] getNickHistory()
   {
      String[] items = new String[nickHistory.length + 1];
      int i = 0;

      if(nick != null && nick.length() > 0)
      {
         items[0] = nick;
         i = 1;
      }
      
      for(int j = 0; j < nickHistory.length; i++, j++)
      {
         items[i] = nickHistory[j];
      }

      return items;
   }


   /**
    * Subtracts the birth year from the current year, taken from Session.currentTimeOffset. A null
    * or non-numeric birthYear, or an age of zero or less, returns null. For example, a birthYear
    * ten years before the current year gives "10".
    */
   public final String getAge()
   {
      try
      {
         int yob = Integer.parseInt(birthYear);
         Calendar cal = Calendar.getInstance();

         Date date = new Date();
         date.setTime(Session.currentTimeOffset());

         cal.setTime(date);
         int cy = cal.get(Calendar.YEAR);
         int age = cy - yob;
         if(age <= 0)
         {
            return null;
         }

         return String.valueOf(age); // age 
      }
      catch(Exception e)
      {
         return null;
      }
   }
}
