package com.meldator.internal;

/**
 * Receives the commands of a WebViewDialog page: each public method taking one Map is a command
 */
public interface WebCommandHandler
{
}
