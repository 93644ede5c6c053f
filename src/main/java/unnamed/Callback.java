/*
 * Abstract unit of deferred work; its constructor ignores its argument.
 */
package unnamed;

public abstract class Callback {
  
  public Callback(Object data) {
  }

  public abstract void execute(); 
  
}
