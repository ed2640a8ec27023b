/*
 * Declares an empty class with no members in this package.
 */
package net.valnolin.moto.streaming

class `H264UdpStreamer$$ExternalSyntheticBackportWithForwarding0`
