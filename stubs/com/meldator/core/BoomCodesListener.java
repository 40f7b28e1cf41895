// Stand-in for the BoomCodes (code-redeem service) SDK: the listener type its dialog takes.
package com.meldator.core;

public interface BoomCodesListener
{
}
