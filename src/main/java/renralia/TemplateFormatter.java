/*
 * Renders a definition as text: the chosen variant's "plain" or "icon" string has its %key%
 * markers replaced by values taken from data. findTemplate picks the variant, collectFields
 * gathers the keys and resolves each through resolveField and resolvePath, and substitute builds
 * the result. Any exception on the way, such as a missing JSON member, makes the public methods
 * return null.
 */
package renralia;

import java.util.Enumeration;
import java.util.Hashtable;

public final class TemplateFormatter {
   // marks a field that has no value
   private static Object placeholder = new Object();

   public static final String formatPlain(JsonObject definition, JsonObject data) {
      try {
         JsonObject template;
         if((template = findTemplate(definition)) == null) {
            return null;
         } else {
            String text;
            Hashtable fields;
            // A text without markers yields no fields, so the result is null rather than the text
            // itself.
            if((fields = collectFields(definition, data, text = template.getString("plain"))).size() <= 0) {
               return null;
            } else {
               String result;
               return (result = substitute(fields, text)) == null?null:result;
            }
         }
      } catch (Exception e) {
         return null;
      }
   }

   public static final String formatIcon(JsonObject definition, JsonObject data) {
      try {
         JsonObject template;
         if((template = findTemplate(definition)) == null) {
            return null;
         } else {
            String text;
            Hashtable fields;
            if((fields = collectFields(definition, data, text = template.getString("icon"))).size() <= 0) {
               return null;
            } else {
               String result;
               return (result = substitute(fields, text)) == null?null:result;
            }
         }
      } catch (Exception e) {
         return null;
      }
   }

   // prefers the first grouped variant, otherwise the last default one
   private static final JsonObject findTemplate(JsonObject definition) throws JsonException {
      // Walks definition.body.pl; the loop stops at the first variant with grouped 1, and until
      // then defaultIndex keeps the last default one, so [default, plain, grouped] uses the third.
      JsonArray variants = definition.getObject("body").getArray("pl");
      int defaultIndex = -1;
      int groupedIndex = -1;

      for(int i = 0; i < variants.length(); ++i) {
         JsonObject variant;
         if((variant = variants.optObject(i)) != null) {
            if(variant.optBoolean("default", false)) {
               defaultIndex = i;
            }

            if(variant.optInt("grouped", 0) == 1) {
               groupedIndex = i;
               break;
            }
         }
      }

      if(groupedIndex < 0 && defaultIndex < 0) {
         return null;
      } else {
         return variants.getObject(groupedIndex >= 0?groupedIndex:defaultIndex).getObject("template");
      }
   }

   private static final String resolvePath(String path, JsonObject data) {
      JsonObject current = data;
      int dot = 0;
      int start = 0;

      // The search starts after the first char; for "user.nick" it reads data's object "user" and
      // returns its string "nick", and a path without a dot reads a string of data itself.
      while((dot = path.indexOf('.', dot + 1)) != -1) {
         current = current.getObject(path.substring(0, dot));
         start = dot + 1;
      }

      return current.getString(path.substring(start));
   }

   // finds every %name% in the text and looks up its value
   private static final Hashtable collectFields(JsonObject definition, JsonObject data, String text) {
      Hashtable fields = new Hashtable();
      int start;
      // Percent signs alternate as openers and closers, so "%a.x% and %b.y%" gives keys "a.x" and
      // "b.y", never the text between.
      if((start = text.indexOf('%')) >= 0) {
         boolean open = true;

         int end;
         while((end = text.indexOf('%', start + 1)) != -1) {
            if(open) {
               fields.put(text.substring(start + 1, end), placeholder);
            }

            open = open == false;
            start = end;
         }

         JsonObject fieldDefinitions = definition.getObject("fields");

         for(Enumeration keys = fields.keys(); keys.hasMoreElements();) {
            String key = (String)keys.nextElement();
            // The part of a key before its first dot names an entry of the definition's "fields";
            // a key without a dot makes substring throw, which the public methods turn into null.
            JsonObject field = fieldDefinitions.getObject(key.substring(0, key.indexOf('.')));
            String value = resolveField(field, data);
            fields.put(key, value != null?value:placeholder);
         }
      }

      return fields;
   }

   private static final String resolveField(JsonObject field, JsonObject data) {
      String type = field.getString("type");
      String value = null;
      int limit;
      JsonObject fallback;
      String idType;
      String email;
      Session context;
      Chat chat;
      if(type.equalsIgnoreCase("text")) {
         value = resolvePath(field.getString("textField"), data);
         // wordsLimit keeps that many words by counting spaces: "one two three" with limit 2 stops
         // at the space at index 7 and gives "one two". With too few spaces the text stays whole;
         // limit 0 gives an empty string.
         if((limit = field.optInt("wordsLimit", -1)) >= 0 && value != null) {
            int cut = 0;

            while(limit > 0 && (cut = value.indexOf(' ', cut + 1)) > 0) {
               --limit;
            }

            if(cut != -1) {
               value = value.substring(0, cut);
            }
         }
      } else if(type.equalsIgnoreCase("user")) {
         String id = resolvePath(field.getString("idField"), data);
         // The id is parsed as a number to find the contact; idType missing or "gg" gives its uin,
         // "email" its email field unless empty. Otherwise the nickField path supplies the value.
         if(id != null && (chat = (context = Session.getInstance()).getContactById(Integer.parseInt(id))) != null) {
            if((idType = field.optString("idType", (String)null)) == null || idType.equalsIgnoreCase("gg")) {
               value = String.valueOf(chat.getUin());
            } else if(idType.equalsIgnoreCase("email")) {
               value = (email = chat.getField(ContactField.emailKey)).length() == 0?null:email;
            }
         }

         if(value == null) {
            value = resolvePath(field.getString("nickField"), data);
         }
      } else if(type.equalsIgnoreCase("icon")) {
         value = field.optString("id", (String)null);
      } else if(!type.equalsIgnoreCase("ignore") && (fallback = field.optObject("fallback")) != null) {
         value = resolveField(fallback, data);
      }

      return value;
   }

   private static final String substitute(Hashtable fields, String text) {
      StringBuffer result = new StringBuffer(text.length());
      int copied = 0;
      int start;
      if(fields.size() > 0 && (start = text.indexOf('%')) >= 0) {
         boolean open = true;

         int end;
         while((end = text.indexOf('%', start + 1)) != -1) {
            if(open) {
               String key = text.substring(start + 1, end);
               // Text before each marker is copied, the marker becomes its value or nothing for
               // the placeholder, and copying resumes after the closing %, so "Hi %u.n%!" with
               // value "X" gives "Hi X!".
               if(start > copied) {
                  result.append(text.substring(copied, start));
               }

               Object value = fields.get(key);
               if(value != placeholder) {
                  result.append((String)value);
               }

               copied = end + 1;
            }

            open = open == false;
            start = end;
         }
      }

      result.append(text.substring(copied));
      return result.toString();
   }
}
