package unnamed;

/**
 * Choice dialog that swaps in its own screen while open and restores the previous screen
 * afterwards.
 */
public final class ChoiceDialog extends BaseWidget {

    private final Widget choiceContainer;
    private final Context screen;
    private final RadioGroup radioGroup;
    private Context savedState;
    private boolean savedFlag = false;
    private Binding binding = null;

    private Widget pendingWidget;

    public ChoiceDialog() {
        super( "choice" );
        this.choiceContainer = new DelegateItem( this, "choicecontainer" );
        super.attach( this.choiceContainer );
        this.screen = new ScreenAction( this, "choicescreen" );
        // prepare must run before the title is set or any content is attached to the screen.
        this.screen.prepare();
        this.screen.setTitle( ChangeNotifier.getString( "PLEASE_SELECT" ) );
        ScrollPane scrollPane = new ScrollPane();
        this.screen.attach( scrollPane );
        this.radioGroup = new RadioGroupItem( this, "choiceradiogroup" );
        scrollPane.addChild( this.radioGroup );
    }

    public final boolean setAttribute( final String name, final String value ) {
        if( "title".equals( name ) ) {
            setTitle( value );
            return true;
        }
        return super.setAttribute( name, value );
    }

    public final Widget findWidget( final String id ) {
        if( "choicecontainer".equals( id ) ) {
            return this.choiceContainer;
        }
        if( "choicescreen".equals( id ) ) {
            return this.screen;
        }
        if( "choiceradiogroup".equals( id ) ) {
            return this.radioGroup;
        }
        return super.findWidget( id );
    }

    private void setTitle( final String title ) {
        this.screen.setTitle( title );
    }

    public final Layout getLayout() {
        return GridLayout.instance;
    }

    /**
     * Looks in the dialog screen first; only ids missing there fall back to the base lookup.
     */
    public final Widget findChild( final String id ) {
        Widget w;
        if( ( w = this.screen.findChild( id ) ) == null ) {
            return super.findChild( id );
        }
        return w;
    }

    /**
     * Drops the widget and returns this dialog, so callers can still chain calls while its
     * children stay fixed.
     */
    public final Widget attach( final Widget widget ) {
        // The widget is not added.
        return this;
    }

    public final void reset() {
        super.reset();
        this.screen.reset();
    }

    public final boolean show() {
        Anchor screenContainer = ChangeNotifier.getCanvas().getContainer();
        // With no container present, no screen swap happens and no state is saved, so restoreState
        // does nothing later.
        if( screenContainer != null ) {
            if( this.binding != null ) {
                this.binding.bind( this.choiceContainer );
            }
            // Saves the current screen and its enabled flag, then disables it so it takes no input
            // while the dialog shows; restoreState puts both back.
            this.savedState = screenContainer.getScreen();
            this.savedFlag = this.savedState.enabled;
            this.savedState.enabled = false;
            screenContainer.setScreen( this.screen );
        }
        return super.show();
    }

    public final Object invoke( final String name, final Object[] params ) {
        if( name == null ) {
            return null;
        }
        // Each named call is matched only on an exact parameter count; any other count falls
        // through to the base invoke.
        if( "setAttribute".equals( name ) && params != null
                && params.length == 2 ) {
            return new Boolean( setAttribute( (String) params[ 0 ],
                    (String) params[ 1 ] ) );
        }
        if( "setTitle".equals( name ) && params != null && params.length == 1 )
        {
            setTitle( (String) params[ 0 ] );
            return null;
        }
        if( "getChoiceContainer".equals( name ) ) {
            return this.choiceContainer;
        }
        if( "getScreen".equals( name ) ) {
            return this.screen;
        }
        if( "getRadioGroup".equals( name ) ) {
            return this.radioGroup;
        }
        if( "getWidget".equals( name ) && params != null && params.length == 1 )
        {
            return findChild( (String) params[ 0 ] );
        }
        if( "add".equals( name ) && params != null && params.length == 1 ) {
            // The cast still throws ClassCastException for a non-Widget, yet the widget itself is
            // discarded.
            Widget w = (Widget) params[ 0 ];
            return this;
        }
        if( "cleanUp".equals( name ) ) {
            reset();
            return null;
        }
        return super.invoke( name, params );
    }

    static Binding getBinding( final ChoiceDialog choiceDialog ) {
        return choiceDialog.binding;
    }

    static Widget getPendingWidget( final ChoiceDialog choiceDialog ) {
        return choiceDialog.pendingWidget;
    }

    static void setPendingWidget( final ChoiceDialog choiceDialog,
                                  final Widget widget )
    {
        choiceDialog.pendingWidget = widget;
    }

    /**
     * Runs only once per show, because savedState is cleared afterwards; a second call does
     * nothing.
     */
    static void restoreState( final ChoiceDialog choiceDialog ) {
        ChoiceDialog dialog = choiceDialog;
        if( choiceDialog.savedState != null ) {
            dialog.savedState.resume();
            dialog.savedState.enabled = dialog.savedFlag;
            dialog.savedState = null;
        }
    }

    static Widget getChoiceContainer( final ChoiceDialog choiceDialog ) {
        return choiceDialog.choiceContainer;
    }

    static void setBinding( final ChoiceDialog choiceDialog,
                            final Binding binding )
    {
        choiceDialog.binding = binding;
    }
}
