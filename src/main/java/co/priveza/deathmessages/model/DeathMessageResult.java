/*
 * Immutable carrier for a rendered death message, the key it was chosen under, optional hover
 * texts and four feed fields. The two shorter constructors chain into the full one, filling every
 * omitted field with an empty string, so callers without hover or feed data need pass only the
 * message and key.
 */
package co.priveza.deathmessages.model;

public final class DeathMessageResult {
  private final String message;
  private final String chosenKey;
  private final String hoverTargetText;
  private final String hoverText;
  private final String feedSourceName;
  private final String feedWeaponId;
  private final String feedWeaponName;
  private final String feedCause;

  /**
   * Equivalent to passing "" for all six optional fields.
   */
  public DeathMessageResult(String message, String chosenKey) {
    this(message, chosenKey, "", "");
  }

  public DeathMessageResult(String message, String chosenKey, String hoverTargetText, String hoverText) {
    this(message, chosenKey, hoverTargetText, hoverText, "", "", "", "");
  }

  public DeathMessageResult(
      String message,
      String chosenKey,
      String hoverTargetText,
      String hoverText,
      String feedSourceName,
      String feedWeaponId,
      String feedWeaponName,
      String feedCause
  ) {
    // Only message and chosenKey are stored as passed, null included; the six optional fields
    // below are normalized so their getters never return null and an empty string marks "not set".
    this.message = message;
    this.chosenKey = chosenKey;
    this.hoverTargetText = hoverTargetText == null ? "" : hoverTargetText;
    this.hoverText = hoverText == null ? "" : hoverText;
    this.feedSourceName = feedSourceName == null ? "" : feedSourceName;
    this.feedWeaponId = feedWeaponId == null ? "" : feedWeaponId;
    this.feedWeaponName = feedWeaponName == null ? "" : feedWeaponName;
    this.feedCause = feedCause == null ? "" : feedCause;
  }

  public String getMessage() {
    return message;
  }

  public String getChosenKey() {
    return chosenKey;
  }

  public String getHoverTargetText() {
    return hoverTargetText;
  }

  public String getHoverText() {
    return hoverText;
  }

  public String getFeedSourceName() {
    return feedSourceName;
  }

  public String getFeedWeaponId() {
    return feedWeaponId;
  }

  public String getFeedWeaponName() {
    return feedWeaponName;
  }

  public String getFeedCause() {
    return feedCause;
  }
}
