/*
 * Dialog dismiss listener tied to one article view; its onDismiss callback runs no code.
 */
package com.dalronia.mapp;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnDismissListener {

    final FullscreenArticleView view;

    DismissListener(FullscreenArticleView view) {
        this.view = view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }
}
