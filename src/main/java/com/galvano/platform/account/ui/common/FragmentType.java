package com.galvano.platform.account.ui.common;

/**
 * Every screen JoypleMainActivity can show. The constant name is also the fragment tag and the
 * back stack entry name, so popFragment and fragmentPushBack turn entry names back into types with
 * valueOf.
 */
public enum FragmentType {
    JOYPLE_LOGIN(MenuType.MAIN, BackType.NORMAL),
    JOYPLE_ACCOUNT_SETTING(MenuType.MAIN, BackType.NORMAL),
    JOYPLE_GUEST_ACCOUNT_LINK_UI(MenuType.MAIN, BackType.NORMAL),
    JOYPLE_REGISTER(MenuType.LAYER, BackType.NORMAL),
    JOYPLE_ENROLL(MenuType.LAYER, BackType.NORMAL),
    JOYPLE_FIND_PASSWORD(MenuType.LAYER, BackType.NORMAL),
    // The finished and confirm steps are skipped on the way back, together with the form step
    // under them, so Back returns to the screen that opened the form.
    JOYPLE_FIND_PASSWROD_FINISHED(MenuType.LAYER, BackType.PASS),
    JOYPLE_DELETE_ACCOUNT(MenuType.LAYER, BackType.NORMAL),
    JOYPLE_CHANGE_PASSWORD(MenuType.LAYER, BackType.NORMAL),
    JOYPLE_CHANGE_PASSWORD_CONFIRM(MenuType.LAYER, BackType.PASS);

    /**
     * MAIN screens are roots: no back button, and the menu button where the UI type has one. LAYER
     * screens are pushed over a root and show the back button instead.
     */
    public enum MenuType {
        MAIN, LAYER
    }

    /**
     * NORMAL pops one back stack entry. PASS pops the entry under it as well.
     */
    public enum BackType {
        NORMAL, PASS
    }

    private final MenuType menuType;
    private final BackType backType;

    FragmentType(MenuType menuType, BackType backType) {
        this.menuType = menuType;
        this.backType = backType;
    }

    public MenuType getMenuType() {
        return menuType;
    }

    public BackType getBackType() {
        return backType;
    }
}
