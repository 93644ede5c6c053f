package unnamed;

/**
 * Deferred work carried in an event and returned once the action completes.
 */
public abstract class Command2 {
  
  public Command2(Object data) {
  }

  public abstract void execute(); 
  
}
