package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class SoftKeyListener implements CommandListener {
  private GameCanvas owner;
  private final Command okCommand;
  private final Command cancelCommand;
  private final CommandListener next;

  SoftKeyListener(GameCanvas owner, Command okCommand, Command cancelCommand, CommandListener next) {
    this.owner = owner;
    this.okCommand = okCommand;
    this.cancelCommand = cancelCommand;
    this.next = next;
  }

  /**
   * Maps the OK and cancel commands to key event 10 with codes -6 and -7; other commands (the
   * host's Exit) go to the next listener.
   */
  public final void commandAction(Command command, Displayable d) {
    if (command == this.okCommand) {
      owner.postEvent((byte) 10, GameCanvas.RAW_SOFT_LEFT);
      return;
    }
    if (command == this.cancelCommand) {
      owner.postEvent((byte) 10, GameCanvas.RAW_SOFT_RIGHT);
      return;
    }
    if (this.next != null) {
      this.next.commandAction(command, d);
    }
  }
}
