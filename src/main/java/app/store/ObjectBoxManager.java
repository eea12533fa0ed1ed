/*
 * Keeps one shared BoxStore, opened by init, and offers static put, get, getAll and remove helpers
 * over the box for an entity class. getBox returns null until init succeeds or once the store is
 * closed, and each helper catches the resulting failure. In that case putEntity returns 0, get and
 * getAll return null, and putAll and remove do nothing.
 */
package app.store;

import android.content.Context;

import com.zalrinex.base.MainEntry;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.util.List;

import browser.ObjectBoxBrowser;

public abstract class ObjectBoxManager
{
   private static BoxStore store;

   public static long putEntity(Object entity, Class<?> type)
   {
      long id;

      try
      {
         id = getBox(type).put(entity);
      }
      catch (Throwable t)
      {
         // 0 is returned for any failure, including a missing store.
         id = 0;
      }

      return id;
   }

   public static void putAll(List<?> entities, Class<?> type)
   {
      try
      {
         getBox(type).put(entities);
      }
      catch (Throwable ignored) {}
   }

   public static Box getBox(Class<?> type)
   {
      Box box = null;

      try
      {
         if (store != null && !(store.isClosed()))
         {
            box = store.boxFor(type);
         }
      }
      catch (Exception ignored) {}

      return box;
   }

   public static void remove(Class<?> type, long entityId)
   {
      try
      {
         getBox(type).remove(entityId);
      }
      catch (Exception ignored) {}
   }

   public static List getAll(Class<?> type)
   {
      List entities = null;

      try
      {
         entities = getBox(type).getAll();
      }
      catch (Exception ignored) {}

      return entities;
   }

   public static <T> T get(Class<T> type, long id)
   {
      T entity = null;

      try
      {
         entity = (T) getBox(type).get(id);
      }
      catch (Exception ignored) {}

      return entity;
   }

   /**
    * init must run before any other helper; if building fails, store keeps its previous value,
    * which is null on first use.
    */
   public static void init(Context context)
   {
      try
      {
         store = EntityModel
            .createStoreBuilder()
            .androidContext(context)
            .build();

         // Debug builds expose the database through the object browser
         if (MainEntry.debug)
         {
            new ObjectBoxBrowser(ObjectBoxManager.store).start(context);
         }
      }
      catch (Throwable ignored) {}
   }
}
