package unnamed;

public final class GameContext {
   public String baseName;
   public ScriptLoader scripts;
   public PropertyManager properties;
   public ActorSet level;
   public TextBank engine;

   public GameContext(String levelName, boolean unused) {
      this.baseName = levelName.substring(0, levelName.lastIndexOf('.'));
      this.level = new ActorSet(this);
      this.engine = new TextBank(this, false);
      this.properties = new PropertyManager(this);
      this.scripts = new ScriptLoader(this);
   }
}
