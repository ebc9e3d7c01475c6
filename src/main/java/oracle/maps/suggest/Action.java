/*
 * Its one constant is what MGRequest.setAction takes.
 */
package oracle.maps.suggest;

/**
 * The actions that a request can ask for. processRequest answers only MATCH.
 */
public enum Action
{
	MATCH
}
