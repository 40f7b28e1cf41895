/*
 * Relays peer-agent results to an SAAgent. Find results are posted to the agent's handler and
 * reported with one call per peer, while availability updates are forwarded directly on the
 * calling thread.
 */
package com.samsung.android.sdk.accessory;

import android.util.Log;

import com.samsung.accessory.api.SAAdapter;

import java.util.List;

final class PeerAgentCallback implements SAAdapter.c
{
    /**
     * Agent that receives every forwarded callback; it is set once in the constructor.
     */
    final SAAgent agent;
    
    PeerAgentCallback(final SAAgent agent) {
        this.agent = agent;
    }
    
    @Override
    public final void a(final int result, final List<SAPeerAgent> peerAgents) {
        // With no handler, the find result is dropped rather than delivered on this thread.
        if (this.agent.handler != null) {
            this.agent.handler.post(new Runnable() {
                @Override
                public final void run() {
                    SAAgent.access$2100(agent);
                    // Result 0 reports each peer with code 0, so an empty list reports nothing.
                    // Any other result sends one null peer carrying that code.
                    if (result == 0) {
                        for (final SAPeerAgent saPeerAgent : peerAgents) {
                            Log.i(SAAgent.TAG, "onFindPeerAgentResponse : PEER_AGENT_FOUND for service " + this.getClass().getSimpleName());
                            agent.onFindPeerAgentResponse(saPeerAgent, 0);
                        }
                    }
                    else {
                        Log.d(SAAgent.TAG, "no matching peers found  send  null  to indicate UI");
                        agent.onFindPeerAgentResponse((SAPeerAgent)null, result);
                    }
                }
            });
        }
    }
    
    @Override
    public final void b(final int result, final List<SAPeerAgent> peerAgents) {
        // Codes 1 and 2 are passed through per peer as available and unavailable; any other code
        // is ignored.
        if (result == 1) {
            for (final SAPeerAgent saPeerAgent : peerAgents) {
                Log.i(SAAgent.TAG, "onPeerAgentUpdated : PEER_AGENT_AVAILABLE for service " + this.getClass().getSimpleName());
                this.agent.onPeerAgentUpdated(saPeerAgent, 1);
            }
        }
        else if (result == 2) {
            for (final SAPeerAgent saPeerAgent : peerAgents) {
                Log.i(SAAgent.TAG, "onPeerAgentUpdated : PEER_AGENT_UNAVAILABLE for service " + this.getClass().getSimpleName());
                this.agent.onPeerAgentUpdated(saPeerAgent, 2);
            }
        }
    }
}
