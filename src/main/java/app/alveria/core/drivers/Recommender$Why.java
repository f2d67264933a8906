/*
 * Small holder of a flag and an object whose meaning depends on the constructor used: a text with
 * a player flag, an int flag with a font array, or a ToolbarActionBar for which it acts as the
 * menu presenter callback. Only an instance built from a ToolbarActionBar can take the callback
 * methods, because both cast words to that type and any other instance throws ClassCastException.
 */
package app.alveria.core.drivers;

import androidx.appcompat.app.ToolbarActionBar;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.menu.MenuPresenter$Callback;
import androidx.appcompat.widget.ActionMenuPresenter;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.provider.FontsContractCompat$FontInfo;

public final class Recommender$Why implements MenuPresenter$Callback {
    /**
     * In the toolbar role this serves as a reentrancy guard for onCloseMenu.
     */
    public boolean byPlayer;
    public final Object words;

    public Recommender$Why(ToolbarActionBar toolbarActionBar) {
        this.words = toolbarActionBar;
    }

    public Recommender$Why(String words, boolean byPlayer) {
        this.byPlayer = byPlayer;
        this.words = words;
    }

    @Override // androidx.appcompat.view.menu.MenuPresenter.Callback
    public final void onCloseMenu(MenuBuilder menuBuilder, boolean z) {
        ToolbarActionBar toolbarActionBar = (ToolbarActionBar) this.words;
        // The flag is set while the close is in progress, so a nested call during the popup
        // dismissal below returns at once instead of recursing.
        if (this.byPlayer) {
            return;
        }
        this.byPlayer = true;
        ActionMenuView actionMenuView = toolbarActionBar.mDecorToolbar.mToolbar.mMenuView;
        if (actionMenuView != null) {
            ActionMenuPresenter actionMenuPresenter = actionMenuView.mPresenter;
            if (actionMenuPresenter != null) {
                actionMenuPresenter.hideOverflowMenu();
                MenuPopupHelper menuPopupHelper = actionMenuPresenter.mActionButtonPopup;
                if (menuPopupHelper != null && menuPopupHelper.isShowing()) {
                    menuPopupHelper.mPopup.dismiss();
                }
            }
        }
        // The window callback hears of the close once, after the overflow and action-button popups
        // are gone.
        toolbarActionBar.mWindowCallback.onPanelClosed(108, menuBuilder);
        this.byPlayer = false;
    }

    /**
     * Forwards the submenu opening to the window callback and returns true to mark it handled.
     */
    @Override // androidx.appcompat.view.menu.MenuPresenter.Callback
    public final boolean onOpenSubMenu(MenuBuilder menuBuilder) {
        ((ToolbarActionBar) this.words).mWindowCallback.onMenuOpened(108, menuBuilder);
        return true;
    }

    public Recommender$Why(int flag, FontsContractCompat$FontInfo[] fonts) {
        // Any nonzero flag counts as true.
        this.byPlayer = flag != 0;
        this.words = fonts;
    }
}
