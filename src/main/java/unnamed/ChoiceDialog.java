package unnamed;

/**
 * Choice dialog (tag "choice"): inline it shows the picked option, or "PLEASE_SELECT". Its
 * radiobutton children are the options; pressing it swaps in its own screen with the options in a
 * scroll pane, and picking one restores the previous screen.
 */
public final class ChoiceDialog extends BaseWidget {

    private final Widget choiceContainer;
    private final Context screen;
    private final RadioGroup radioGroup;
    private Context savedScreen;
    private boolean savedEnabled = false;
    private Binding binding = null;

    private Widget pendingWidget;

    public ChoiceDialog() {
        super( "choice" );
        this.choiceContainer = new ChoiceContainer( this, "choicecontainer" );
        super.addChild( this.choiceContainer );
        this.screen = new ChoiceScreen( this, "choicescreen" );
        // prepare must run before the title is set or any content is attached to the screen.
        this.screen.prepare();
        this.screen.setTitle( AppRuntime.getString( "PLEASE_SELECT" ) );
        // soft keys of the option screen: pick the focused option, or go back without a pick
        this.screen.setAttribute( "left", "确定" );
        this.screen.setAttribute( "right", "返回" );
        ScrollPane scrollPane = new ScrollPane();
        // the option list fills the dialog screen and scrolls
        scrollPane.setAttribute( "layout-data", "fill fill" );
        this.screen.addChild( scrollPane );
        this.radioGroup = new ChoiceRadioGroup( this, "choiceradiogroup" );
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
        // Then the dialog's own subtree, then its screen, where the options are.
        Widget w;
        if( ( w = super.findWidget( id ) ) == null ) {
            return this.screen.findWidget( id );
        }
        return w;
    }

    private void setTitle( final String title ) {
        this.screen.setTitle( title );
    }

    public final Layout getLayout() {
        return GridLayout.instance;
    }

    /**
     * Children added later (the radiobuttons of the XML) are the options: they go to the radio
     * group of the dialog screen, and this dialog is returned so calls can chain.
     */
    public final Widget addChild( final Widget widget ) {
        this.radioGroup.addChild( widget );
        return this;
    }

    public final void reset() {
        super.reset();
        this.screen.reset();
    }

    /**
     * Pressing the choice opens the option screen, then runs the choice's own action.
     */
    public final boolean performAction() {
        Anchor screenContainer = AppRuntime.getCanvas().getContainer();
        // With no container present, no screen swap happens and no state is saved, so restoreState
        // does nothing later.
        if( screenContainer != null ) {
            // Saves the current screen and its enabled flag, then disables it so it takes no input
            // while the dialog shows; restoreState puts both back.
            this.savedScreen = screenContainer.getScreen();
            this.savedEnabled = this.savedScreen.enabled;
            this.savedScreen.enabled = false;
            screenContainer.setScreen( this.screen );
        }
        return super.performAction() || screenContainer != null;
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
            return findWidget( (String) params[ 0 ] );
        }
        if( "add".equals( name ) && params != null && params.length == 1 ) {
            // The cast throws ClassCastException for a non-Widget.
            return addChild( (Widget) params[ 0 ] );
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
     * Runs only once per show, because savedScreen is cleared afterwards; a second call does
     * nothing.
     */
    static void restoreState( final ChoiceDialog choiceDialog ) {
        if( choiceDialog.savedScreen != null ) {
            choiceDialog.savedScreen.activate();
            choiceDialog.savedScreen.enabled = choiceDialog.savedEnabled;
            choiceDialog.savedScreen = null;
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
