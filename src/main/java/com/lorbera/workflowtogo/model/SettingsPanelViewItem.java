/*
 * Row model for a settings panel, holding a mode, an option label, a value and arbitrary attached
 * data.
 */
package com.lorbera.workflowtogo.model;

public class SettingsPanelViewItem{
    public int mode;
    public String KEY;
    public String option;
    public boolean enabled = false;
    public String value;
    public Object data;

    public SettingsPanelViewItem(int mode, String option, String value){
        this.mode = mode;
        this.option = option;
        this.value = value;
    }

    /**
     * Delegates with mode 0 and a null option and value.
     */
    public SettingsPanelViewItem(){
        this(0,null,null);
    }
}
