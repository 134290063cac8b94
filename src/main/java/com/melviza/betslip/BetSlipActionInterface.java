/*
 * Callbacks for adding or removing a bet and for reporting the bet-slip count.
 */
package com.melviza.betslip;

public interface BetSlipActionInterface {
    public void addBetToBetSlip();
    public void removeBetFromBetSlip();
    public void updateBetSlipCount(int betCount);
}
