package unnamed;

public final class GameContext {
   public String baseName;
   public ScriptLoader scripts;
   public PropertyManager properties;
   public ActorSet actorSet;
   public TextBank texts;

   public GameContext(String levelName, boolean unused) {
      this.baseName = levelName.substring(0, levelName.lastIndexOf('.'));
      this.actorSet = new ActorSet(this);
      this.texts = new TextBank(this, false);
      this.properties = new PropertyManager(this);
      this.scripts = new ScriptLoader(this);
   }
}
