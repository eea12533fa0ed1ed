/*
 * Describes the ObjectBox schema for four entities, ActivityInfo, FAQ, Update and User, and hands
 * it to a BoxStoreBuilder together with their entity info classes. Each add method opens one
 * entity and sets its id and uid, the id and uid of its last property, its flags and its
 * properties. It then calls entityDone before the next entity starts. buildModel runs the four in
 * turn and serializes the result, and createStoreBuilder pairs those bytes with the matching
 * entity info registrations.
 */
package app.store;

import io.objectbox.ModelBuilder;
import io.objectbox.model.EntityFlags;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

import com.zalrinex.dataBase.ActivityInfoEntityInfo;
import com.zalrinex.dataBase.FaqEntityInfo;
import com.zalrinex.dataBase.UpdateEntityInfo;
import com.zalrinex.dataBase.UserEntityInfo;

import io.objectbox.BoxStoreBuilder;

public abstract class EntityModel
{
   private static void addActivityInfoEntity(ModelBuilder modelBuilder)
   {
      ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ActivityInfo");

      // lastPropertyId repeats the id and uid of the final property, here configStr with id 7;
      // adding a property means giving it id 8 with its own uid and moving lastPropertyId to
      // match.
      entityBuilder.id(1, 6486929456060894887L).lastPropertyId(7, 6659899877894533022L);
      // Objects are read back by creating them with the no-arg constructor and then setting their
      // fields.
      entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

      // ID_SELF_ASSIGNABLE lets the app put objects carrying ids it chose itself, rather than only
      // ids the store assigns.
      entityBuilder.property("id", PropertyType.Long).id(1, 709830742395380493L)
         .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);

      entityBuilder.property("actID", PropertyType.String).id(2, 1616304479068062795L);

      entityBuilder.property("target", PropertyType.String).id(3, 8118776170779684374L);

      entityBuilder.property("baseData", PropertyType.String).id(4, 603173248345080795L);

      entityBuilder.property("progress", PropertyType.String).id(5, 6215016461899161384L);

      entityBuilder.property("uid", PropertyType.String).id(6, 3484157965275270066L);

      entityBuilder.property("configStr", PropertyType.String).id(7, 6659899877894533022L);

      entityBuilder.entityDone();
   }

   private static void addFaqEntity(ModelBuilder modelBuilder)
   {
      ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("FAQ");

      // Entity ids in this model are 1, 6, 7 and 5, so they are not consecutive; FAQ's last
      // property is content with id 5.
      entityBuilder.id(6, 8509155955551000489L).lastPropertyId(5, 7295404422031643274L);
      entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

      entityBuilder.property("id", PropertyType.Long).id(1, 4873845800949997648L)
         .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);

      entityBuilder.property("type", PropertyType.String).id(2, 2701614136609973191L);

      entityBuilder.property("version", PropertyType.Int).id(3, 3484928987561098158L);

      entityBuilder.property("language", PropertyType.String).id(4, 3798012936145555917L);

      entityBuilder.property("content", PropertyType.String).id(5, 7295404422031643274L);

      entityBuilder.entityDone();
   }

   private static void addUpdateEntity(ModelBuilder modelBuilder)
   {
      ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Update");

      // Update has the highest entity id, 7, which is why buildModel passes its id and uid to
      // lastEntityId; its last property is status with id 16.
      entityBuilder.id(7, 1631545952725209966L).lastPropertyId(16, 836281935493563235L);
      entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

      // Unlike the other entities' id properties, this one is not ID_SELF_ASSIGNABLE.
      entityBuilder.property("id", PropertyType.Long).id(1, 5808148774246274885L)
         .flags(PropertyFlags.ID);

      entityBuilder.property("version", PropertyType.String).id(2, 8097709248251082997L);

      entityBuilder.property("patchVersion", PropertyType.String).id(3, 2098735371486490172L);

      entityBuilder.property("targetVersion", PropertyType.String).id(4, 8144394085937073943L);

      entityBuilder.property("targetPatchVersion", PropertyType.String).id(5, 885109085249031947L);

      entityBuilder.property("targetVersionName", PropertyType.String).id(6, 4975834545042085756L);

      // award, canSkip and alerted are stored as Int, while every other non-id field of this
      // entity is a String.
      entityBuilder.property("award", PropertyType.Int).id(7, 29509226082612689L);

      entityBuilder.property("canSkip", PropertyType.Int).id(8, 2630311203849048818L);

      entityBuilder.property("alerted", PropertyType.Int).id(9, 4493277423623770101L);

      entityBuilder.property("apkMode", PropertyType.String).id(10, 5859403847530276534L);

      entityBuilder.property("url", PropertyType.String).id(11, 6412201140778695847L);

      entityBuilder.property("desc", PropertyType.String).id(12, 8632746715421519717L);

      entityBuilder.property("textView", PropertyType.String).id(13, 7966821321031264123L);

      entityBuilder.property("domain", PropertyType.String).id(14, 2703357970837087782L);

      entityBuilder.property("fileName", PropertyType.String).id(15, 2416733892100227888L);

      entityBuilder.property("status", PropertyType.String).id(16, 836281935493563235L);

      entityBuilder.entityDone();
   }

   private static void addUserEntity(ModelBuilder modelBuilder)
   {
      ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("User");

      entityBuilder.id(5, 3338196423395873451L).lastPropertyId(3, 6873333313180407957L);
      entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

      // The id property of User is named USER_UID rather than id, and it is a Long like the other
      // id properties.
      entityBuilder.property("USER_UID", PropertyType.Long).id(1, 4876035260222588787L)
         .flags(PropertyFlags.ID | PropertyFlags.ID_SELF_ASSIGNABLE);

      entityBuilder.property("data", PropertyType.String).id(2, 6827995530974242693L);

      entityBuilder.property("last_login", PropertyType.String).id(3, 6873333313180407957L);

      entityBuilder.entityDone();
   }

   // Serialized model of all entities with their fixed ids and uids
   private static byte[] buildModel()
   {
      ModelBuilder modelBuilder = new ModelBuilder();

      // Must match the highest entity id and its uid, which belong to Update; a new entity would
      // take id 8 and move this value.
      modelBuilder.lastEntityId(7, 1631545952725209966L);
      modelBuilder.lastIndexId(0, 0L);
      modelBuilder.lastRelationId(0, 0L);
      addActivityInfoEntity(modelBuilder);
      addFaqEntity(modelBuilder);
      addUpdateEntity(modelBuilder);
      addUserEntity(modelBuilder);

      return modelBuilder.build();
   }

   public static BoxStoreBuilder createStoreBuilder()
   {
      // The model bytes and the four entity registrations must describe the same entities; the
      // builder is returned unbuilt so the caller can add an Android context first.
      BoxStoreBuilder storeBuilder = new BoxStoreBuilder(buildModel());
      storeBuilder.entity(ActivityInfoEntityInfo.INSTANCE);
      storeBuilder.entity(FaqEntityInfo.INSTANCE);
      storeBuilder.entity(UpdateEntityInfo.INSTANCE);
      storeBuilder.entity(UserEntityInfo.INSTANCE);

      return storeBuilder;
   }
}
