package app.store;

import io.objectbox.ModelBuilder;

import com.zalrinex.dataBase.ActivityInfoEntityInfo;
import com.zalrinex.dataBase.FaqEntityInfo;
import com.zalrinex.dataBase.UpdateEntityInfo;
import com.zalrinex.dataBase.UserEntityInfo;

import io.objectbox.BoxStoreBuilder;

/**
 * Builds the store schema by hand. Each entity and property carries an id and uid pair, and the
 * store matches stored data by these pairs. Once data exists they must not change.
 */
public abstract class EntityModel
{
   private static void addActivityInfoEntity(ModelBuilder modelBuilder)
   {
      ModelBuilder.EntityBuilder ActivityInfoEntityBuilder = modelBuilder.entity("ActivityInfo");

      // lastPropertyId repeats the id and uid of the highest property, configStr (7).
      ActivityInfoEntityBuilder.id(1, 6486929456060894887L).lastPropertyId(7, 6659899877894533022L);
      ActivityInfoEntityBuilder.flags(1);

      ModelBuilder.PropertyBuilder ActivityInfoEntity_id = ActivityInfoEntityBuilder.property("id", 6).id(1, 709830742395380493L);
      ActivityInfoEntity_id.flags(129);

      ActivityInfoEntityBuilder.property("actID", 9).id(2, 1616304479068062795L);

      ActivityInfoEntityBuilder.property("target", 9).id(3, 8118776170779684374L);

      ActivityInfoEntityBuilder.property("baseData", 9).id(4, 603173248345080795L);

      ActivityInfoEntityBuilder.property("progress", 9).id(5, 6215016461899161384L);

      ActivityInfoEntityBuilder.property("uid", 9).id(6, 3484157965275270066L);

      ActivityInfoEntityBuilder.property("configStr", 9).id(7, 6659899877894533022L);

      ActivityInfoEntityBuilder.entityDone();
   }

   private static void addFaqEntity(ModelBuilder modelBuilder)
   {
      ModelBuilder.EntityBuilder FaqEntityBuilder = modelBuilder.entity("FAQ");

      // Entity ids are not consecutive (1, 5, 6, 7), and each must stay as assigned.
      // lastPropertyId matches content (5).
      FaqEntityBuilder.id(6, 8509155955551000489L).lastPropertyId(5, 7295404422031643274L);
      FaqEntityBuilder.flags(1);

      ModelBuilder.PropertyBuilder FaqEntity_id = FaqEntityBuilder.property("id", 6).id(1, 4873845800949997648L);
      FaqEntity_id.flags(129);

      FaqEntityBuilder.property("type", 9).id(2, 2701614136609973191L);

      FaqEntityBuilder.property("version", 5).id(3, 3484928987561098158L);

      FaqEntityBuilder.property("language", 9).id(4, 3798012936145555917L);

      FaqEntityBuilder.property("content", 9).id(5, 7295404422031643274L);

      FaqEntityBuilder.entityDone();
   }

   private static void addUpdateEntity(ModelBuilder modelBuilder)
   {
      ModelBuilder.EntityBuilder UpdateEntityBuilder = modelBuilder.entity("Update");

      // lastPropertyId matches status (16). A new property would take id 17 with a fresh uid, and
      // this call would change to match.
      UpdateEntityBuilder.id(7, 1631545952725209966L).lastPropertyId(16, 836281935493563235L);
      UpdateEntityBuilder.flags(1);

      ModelBuilder.PropertyBuilder UpdateEntity_id = UpdateEntityBuilder.property("id", 6).id(1, 5808148774246274885L);
      // Unlike the other entities' id properties, this one carries flags 1 rather than 129.
      UpdateEntity_id.flags(1);

      UpdateEntityBuilder.property("version", 9).id(2, 8097709248251082997L);

      UpdateEntityBuilder.property("patchVersion", 9).id(3, 2098735371486490172L);

      UpdateEntityBuilder.property("targetVersion", 9).id(4, 8144394085937073943L);

      UpdateEntityBuilder.property("targetPatchVersion", 9).id(5, 885109085249031947L);

      UpdateEntityBuilder.property("targetVersionName", 9).id(6, 4975834545042085756L);

      UpdateEntityBuilder.property("award", 5).id(7, 29509226082612689L);

      UpdateEntityBuilder.property("canSkip", 5).id(8, 2630311203849048818L);

      UpdateEntityBuilder.property("alerted", 5).id(9, 4493277423623770101L);

      UpdateEntityBuilder.property("apkMode", 9).id(10, 5859403847530276534L);

      UpdateEntityBuilder.property("url", 9).id(11, 6412201140778695847L);

      UpdateEntityBuilder.property("desc", 9).id(12, 8632746715421519717L);

      UpdateEntityBuilder.property("textView", 9).id(13, 7966821321031264123L);

      UpdateEntityBuilder.property("domain", 9).id(14, 2703357970837087782L);

      UpdateEntityBuilder.property("fileName", 9).id(15, 2416733892100227888L);

      UpdateEntityBuilder.property("status", 9).id(16, 836281935493563235L);

      UpdateEntityBuilder.entityDone();
   }

   private static void addUserEntity(ModelBuilder modelBuilder)
   {
      ModelBuilder.EntityBuilder UserEntityBuilder = modelBuilder.entity("User");

      UserEntityBuilder.id(5, 3338196423395873451L).lastPropertyId(3, 6873333313180407957L);
      UserEntityBuilder.flags(1);

      // This id property is named USER_UID, not id.
      ModelBuilder.PropertyBuilder UserEntity_id = UserEntityBuilder.property("USER_UID", 6).id(1, 4876035260222588787L);
      UserEntity_id.flags(129);

      UserEntityBuilder.property("data", 9).id(2, 6827995530974242693L);

      UserEntityBuilder.property("last_login", 9).id(3, 6873333313180407957L);

      UserEntityBuilder.entityDone();
   }

   // Serialized model of all entities with their fixed ids and uids
   private static byte[] buildModel()
   {
      ModelBuilder modelBuilder = new ModelBuilder();

      // Must name the highest entity id and its uid, which belong to Update (7).
      modelBuilder.lastEntityId(7, 1631545952725209966L);
      // Zero because no entity defines an index or relation.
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
      // Registers one entity info for each of the four entities in the model.
      BoxStoreBuilder storeBuilder = new BoxStoreBuilder(buildModel());
      storeBuilder.entity(ActivityInfoEntityInfo.INSTANCE);
      storeBuilder.entity(FaqEntityInfo.INSTANCE);
      storeBuilder.entity(UpdateEntityInfo.INSTANCE);
      storeBuilder.entity(UserEntityInfo.INSTANCE);

      return storeBuilder;
   }
}
