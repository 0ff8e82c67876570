// Stand-in for the interface of the hosting backend program, which loads the backend calls and
// calls them with a JSON input. That program can't be had here.
package com.dalsatec.backend;

import org.json.JSONObject;

public interface DalsatecBackendProxy {
	JSONObject callBackend(JSONObject input);
}
