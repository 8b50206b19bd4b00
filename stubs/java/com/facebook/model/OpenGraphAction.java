package com.facebook.model;

/**
 * Stand-in for the Facebook SDK's Open Graph action, a graph object.
 */
public class OpenGraphAction extends GraphObject {
}
