/*
 * Builds the shared context: the resource base name, the actor set, texts, properties and scripts.
 */
package unnamed;

public final class GameContext {
   public String baseName;
   public ScriptLoader scripts;
   public PropertyManager properties;
   public ActorSet actorSet;
   public TextBank texts;

   public GameContext(String fileName, boolean unused) {
      // Strips the last extension, so "level1.dat" gives "level1"; a name without a dot makes
      // substring throw.
      this.baseName = fileName.substring(0, fileName.lastIndexOf('.'));
      this.actorSet = new ActorSet(this);
      this.texts = new TextBank(this, false);
      this.properties = new PropertyManager(this);
      // Scripts are built last because segment loading flushes text ids into `context.texts`.
      this.scripts = new ScriptLoader(this);
   }
}
