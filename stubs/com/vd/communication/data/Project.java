// Stand-in for the maker's communication library (com.vd.communication), which can't be had:
// the remote project a ProjectNode is bound to. Nothing of it is called.
package com.vd.communication.data;

public class Project {
}
