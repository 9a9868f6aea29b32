/*
 * Holds one entry of a dialog list: display text, an integer command code, an enabled flag and an
 * id. Constructors that leave them out keep command and id at -1 and enabled at true. Text,
 * command and enabled can be changed later, while id is set only at construction.
 */
package com.belrito.android.common.adapter;

public class DialogListItem {
    
    private CharSequence text;

    /**
     * -1 is kept by the text-only and text-with-enabled constructors, so a caller can tell that no
     * command code was given.
     */
    private int command = -1;
    private boolean enabled = true;

    private int id = -1;
    
    public DialogListItem (CharSequence text) {
        this.text = text;
    }
    
    public DialogListItem (CharSequence text, int command) {
        this.text = text;
        this.command = command;
    }

    public DialogListItem (CharSequence text, int command, boolean enabled) {
        this.text = text;
        this.command = command;
        this.enabled = enabled;
    }
    
    /**
     * Delegates to the three-argument constructor so that only the id is set here.
     */
    public DialogListItem (CharSequence text, int command, boolean enabled, int id) {
    	this(text, command, enabled);
    	this.id = id;
    }  
    
    public DialogListItem (CharSequence text, boolean enabled) {
        this.text = text;
        this.enabled = enabled;
    }

    public CharSequence getText() {
        return text;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public int getId(){
    	return id;
    }
}
