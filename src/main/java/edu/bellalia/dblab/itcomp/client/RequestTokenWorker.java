package edu.bellalia.dblab.itcomp.client;

import edu.bellalia.dblab.itcomp.base.TokenWorker;

/** The token worker ITComp hands to its socket server. */
public class RequestTokenWorker extends TokenWorker {
}
