/*
 * Parses a simple style selector such as tag.class#id:pseudo into its parts, and compares
 * selectors by their text and their chain of parent selectors.
 */
package unnamed;

import java.util.Vector;

/**
 * 样式选择器
 */
public final class Selector
{
  private String spec;
  private boolean hasTag = false;
  private String tag;
  private boolean hasId = false;
  private String id;
  private boolean hasClass = false;
  private String className;
  private boolean hasPseudo = false;
  private String[] pseudos;

  /**
   * The enclosing selector in a chain, or null. It takes part in equals but not in hashCode.
   */
  public Selector parent;

  public Selector( String p_Selector )
  {
    this.spec = p_Selector;

    StringBuffer tagBuffer = new StringBuffer();
    StringBuffer idBuffer = new StringBuffer();
    StringBuffer classBuffer = new StringBuffer();
    Vector pseudoVector = new Vector();

    // Characters go to the current buffer. '.' and '#' switch to the class or id buffer, and each
    // ':' starts a new pseudo buffer. Example: "button.big:focus" gives tag "button", class "big"
    // and pseudo "focus". A repeated '.' goes back to the same class buffer, so "a.b.c" gives
    // class "bc".
    StringBuffer current = tagBuffer;

    for ( int i = 0; i < p_Selector.length(); i++ ) {
      char c;
      switch ( c = p_Selector.charAt( i ) ) {
        case '.':
          current = classBuffer;
          break;
        case '#':
          current = idBuffer;
          break;
        case ':':
          current = new StringBuffer();
          pseudoVector.addElement( current );
          break;
        default:
          current.append( c );
      }
    }

    // An empty part leaves its flag false and its field null, so its getter returns null.
    this.hasTag = tagBuffer.length() != 0;
    if ( this.hasTag ) {
      this.tag = tagBuffer.toString();
    }

    this.hasId = idBuffer.length() != 0;
    if ( this.hasId ) {
      this.id = idBuffer.toString();
    }

    this.hasClass = classBuffer.length() != 0;
    if ( this.hasClass ) {
      this.className = classBuffer.toString();
    }

    int length = pseudoVector.size();
    this.hasPseudo = length != 0;
    if ( this.hasPseudo ) {
      this.pseudos = new String[length];
      for ( int i = 0; i < length; i++ ) {
        this.pseudos[i] = ((StringBuffer) pseudoVector.elementAt( i )).toString();
      }
    }
  }

  public final boolean hasTagFlag() {
    return this.hasTag;
  }

  public final boolean hasIdFlag() {
    return this.hasId;
  }

  public final boolean hasClassFlag() {
    return this.hasClass;
  }

  public final boolean hasPseudoFlag() {
    return this.hasPseudo;
  }

  public final String[] getPseudos() {
    return this.pseudos;
  }

  public final String getTag() {
    return this.tag;
  }

  public final String getId() {
    return this.id;
  }

  public final String getClassName() {
    return this.className;
  }

  /**
   * Equal when the spec text matches and the parent chains match link by link, ending in null at
   * the same depth.
   */
  public final boolean equals(Object p_Obj) {
    if (p_Obj == this) return true;
    Selector obj;
    if ((obj = (Selector) p_Obj) != null) {
      boolean flag = obj.parent == null;
      if (this.parent != null) {
        flag = this.parent.equals(obj.parent);
      }
      if ((flag) && (this.spec.equals(obj.spec))) return true;
    }
    return false;
  }

  /**
   * Equal selectors have the same spec text, so they hash alike.
   */
  public final int hashCode() {
    return this.spec.hashCode();
  }
}
