package com.meldator;

/**
 * Result of syncing the features
 */
final class SyncCallback extends MessageCallback
{
	SyncCallback(RedeemCommandHandler handler)
	{
		super(handler, "Your features have been synced");
	}
}
