/*
 * Holds a state record read by Gson from JSON, with each field filled from the lower-camel key
 * named in its annotation. Fields the JSON omits stay null, and each getter and setter reads or
 * writes a single field directly.
 */
package lordeRio.models;

import com.google.gson.annotations.SerializedName;

public class State {
  @SerializedName("email")
  private String Email;
  @SerializedName("id")
  private String Id;
  /**
   * Names and ids come in pairs, state with stateId and subState with subStateId, and each is read
   * from its own key.
   */
  @SerializedName("state")
  private String State;
  @SerializedName("stateId")
  private String StateId;
  @SerializedName("subState")
  private String SubState;
  @SerializedName("subStateId")
  private String SubStateId;

  public String getId() {
    return this.Id;
  }

  public void setId(String id) {
    this.Id = id;
  }

  public String getState() {
    return this.State;
  }

  public void setState(String state) {
    this.State = state;
  }

  public String getStateId() {
    return this.StateId;
  }

  public void setStateId(String stateId) {
    this.StateId = stateId;
  }

  public String getSubState() {
    return this.SubState;
  }

  public void setSubState(String subState) {
    this.SubState = subState;
  }

  public String getSubStateId() {
    return this.SubStateId;
  }

  public void setSubStateId(String subStateId) {
    this.SubStateId = subStateId;
  }

  public String getEmail() {
    return this.Email;
  }

  public void setEmail(String email) {
    this.Email = email;
  }
}
