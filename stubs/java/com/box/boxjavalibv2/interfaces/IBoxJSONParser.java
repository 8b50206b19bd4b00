package com.box.boxjavalibv2.interfaces;

/**
 * Stand-in for the Box SDK's JSON parser type, handed on to requests and response parsers.
 */
public interface IBoxJSONParser {
}
