package edu.bellalia.dblab.itcomp.base;

/** A worker thread of the socket server; listed in thread dumps, never started. */
public class TokenWorker extends Thread {
}
