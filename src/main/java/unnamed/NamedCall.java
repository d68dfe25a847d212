/*
 * A call name with its argument array, which starts as a shared empty array and is replaced whole
 * by setArgs.
 */
package unnamed;

public final class NamedCall
{
  private static final Object[] EMPTY_ARGS = new Object[0];

  private final String name;
  private Object[] args;

  public NamedCall( String name )
  {
    this.name = name;
    this.args = EMPTY_ARGS;
  }
  
  public final String getName()
  {
    return this.name;
  }
  
  public final Object[] getArgs()
  {
    return this.args;
  }

  public final void setArgs( Object[] args )
  {
    this.args = args;
  }

}
