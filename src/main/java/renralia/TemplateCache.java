/*
 * Keeps parsed JSON templates by name in memory, backed by the "templates" record store. load
 * reads only the version from record 1 and the name-to-record-id index from record 2; getTemplate
 * reads and parses a template's record on first use and caches it. save pulls every indexed
 * template in, then recreates the store with the version, the index and one record per cached
 * template.
 */
package renralia;

import java.util.Enumeration;
import java.util.Hashtable;

public final class TemplateCache {
   private int version = 0;
   // maps template names to the record ids holding them
   private JsonObject index = new JsonObject();
   private Hashtable cache = new Hashtable();

   // record 1 holds the version, record 2 the index
   public final void load() {
      try {
         RecordStoreWrapper store;
         // Opening fails when the store does not exist, leaving version 0 and an empty index.
         if((store = new RecordStoreWrapper("templates")).open(4) == 0) {
            this.version = DateTextUtil.parseIntOr(store.getString(1), 0);
            this.index = new JsonObject(store.getString(2));
         }

         store.close();
      } catch (Exception e) {
      }

   }

   public final void save() {
      try {
         RecordStoreWrapper store;
         // Indexed templates not yet read are loaded first, so the rewrite keeps them.
         Enumeration names = this.index.keys();

         while(names.hasMoreElements()) {
            this.getTemplate((String)names.nextElement());
         }

         // The recreated store numbers records from 1, so the version takes 1 and an empty
         // placeholder takes 2; the index, known only once each template has its id, then replaces
         // record 2.
         if((store = new RecordStoreWrapper("templates")).open(7) == 0) {
            store.addString(String.valueOf(this.version));
            store.addString("");
            this.index = new JsonObject();
            Enumeration keys = this.cache.keys();

            while(keys.hasMoreElements()) {
               String name = (String)keys.nextElement();
               int recordId = store.addString(((JsonObject)this.cache.get(name)).toString());
               this.index.put(name, recordId);
            }

            store.setString(2, String.valueOf(this.index.toString()));
         }

         store.close();
      } catch (Exception e) {
      }

   }

   public final int getVersion() {
      return this.version;
   }

   public final void setVersion(int version) {
      this.version = version;
   }

   private static String loadTemplateText(int recordId) {
      String text = null;

      try {
         RecordStoreWrapper store;
         if((store = new RecordStoreWrapper("templates")).open(4) == 0) {
            text = store.getString(recordId);
         }

         store.close();
      } catch (Exception e) {
      }

      return text;
   }

   public final JsonObject getTemplate(String name) {
      if(name != null && name.length() != 0) {
         JsonObject template;
         Integer recordId;
         // A template that cannot be read or parsed returns null and is not cached, so the next
         // call tries again.
         if((template = (JsonObject)this.cache.get(name)) == null && (recordId = (Integer)this.index.get(name)) != null) {
            try {
               String text = loadTemplateText(recordId.intValue());
               template = new JsonObject(text);
               this.cache.put(name, template);
            } catch (Exception e) {
               template = null;
            }
         }

         return template;
      } else {
         return null;
      }
   }

   public final void putTemplate(String name, String text) {
      try {
         // Text that fails to parse is dropped; a stored template joins the index only at the next
         // save.
         JsonObject template = new JsonObject(text);
         this.cache.put(name, template);
      } catch (Exception e) {
      }

   }
}
