/*
 * Immutable holder for a failed HTTP request's details, printed as one line by toString.
 */
package app.loader;

public class HttpErrorInfo {

  final String name;
  final int statusCode;
  final String url;
  final String response;

  public HttpErrorInfo(String name, int statusCode, String url, String response) {
    this.name = name;
    this.statusCode = statusCode;
    // A null url or response becomes "NA"; name is stored as given.
    this.url = url == null ? "NA" : url;
    this.response = response == null ? "NA" : response;
  }

  @Override
  public String toString() {
    return "name = " + name + ", statusCode = " + statusCode + ", url = " + url + ", response = " + response;
  }
}
