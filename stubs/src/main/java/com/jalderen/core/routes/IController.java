// Stand-in for the maker's framework (com.jalderen): what an Interceptor is handed.
package com.jalderen.core.routes;

public interface IController {
}
