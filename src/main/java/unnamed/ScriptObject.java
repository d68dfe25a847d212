package unnamed;

/**
 * An instance of a script class (NEW of a class record): its class and its field slots.
 * Identity-keyed: equal only to itself, and every instance hashes to 0, so hash tables fall back
 * on identity.
 */
final class ScriptObject {
  ScriptRunner classInfo;
  StackFrame fieldTable;

  public ScriptObject(ScriptRunner scriptClass) {
    this.classInfo = scriptClass;
    // The field table is sized from the class's size.
    this.fieldTable = new StackFrame(scriptClass.size);
  }

  public final String toString() {
    // The hash shown is always 0.
    return new StringBuffer("class:").append(this.classInfo.id).append(";hashcode:").append(hashCode()).toString();
  }

  public final boolean equals(Object other) {
    if (this == other)
      return true;
    return false;
  }

  public final int hashCode() {
    // Consistent with the identity equals, but every instance shares one hash bucket, so large
    // tables search linearly.
    return 0;
  }
}
