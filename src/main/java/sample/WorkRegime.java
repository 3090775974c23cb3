/*
 * Names the start-up regime that Main reads from its first argument.
 */
package sample;

public enum  WorkRegime {
    NormalModem,
    Delta
}
