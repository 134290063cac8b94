/*
 * Gives page script three bet slip calls, each passed unchanged to the BetSlipActionInterface
 * given at construction; the Context argument is not kept.
 */
package com.melviza.UI;

import android.content.Context;

import com.melviza.betslip.BetSlipActionInterface;

/**
 * What the page reaches as window.android: bet slip changes, handed to the BetSlipActionInterface.
 */
public class JavascriptInterface {

    private final BetSlipActionInterface betSlip;

    public JavascriptInterface(Context context, BetSlipActionInterface betSlip) {
        this.betSlip = betSlip;
    }

    /**
     * From API 17 on, page JavaScript can call only methods that carry this annotation.
     */
    @android.webkit.JavascriptInterface
    public void addBetToBetSlip() {
        betSlip.addBetToBetSlip();
    }

    @android.webkit.JavascriptInterface
    public void removeBetFromBetSlip() {
        betSlip.removeBetFromBetSlip();
    }

    @android.webkit.JavascriptInterface
    public void updateBetSlipCount(int betCount) {
        betSlip.updateBetSlipCount(betCount);
    }
}
