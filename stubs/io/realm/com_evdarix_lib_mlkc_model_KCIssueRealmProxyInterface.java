// Stand-in for the code Realm's annotation processor generates from the model KCIssue
// (io.realm.com_evdarix_lib_mlkc_model_KCIssueRealmProxyInterface): the field accessors the
// managed proxy implements, which KCIssue implements itself in its transformed form.
package io.realm;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCVersion;

import java.util.Date;

/**
 * Declares a getter and setter pair for each persisted KCIssue field, named with the realmGet$ and
 * realmSet$ prefixes that Realm's generated proxy interfaces use; as an interface it adds no
 * behavior of its own.
 */
public interface com_evdarix_lib_mlkc_model_KCIssueRealmProxyInterface {
    KCIssue realmGet$addInParentIssue();
    Date realmGet$date();
    Integer realmGet$day();
    Boolean realmGet$hasRight();
    Boolean realmGet$hasRightFromCatalog();
    Boolean realmGet$inCatalog();
    Boolean realmGet$inLibrary();
    Boolean realmGet$isAddIn();
    Boolean realmGet$isFree();
    Boolean realmGet$isPreview();
    String realmGet$mid();
    Integer realmGet$month();
    String realmGet$name();
    Integer realmGet$number();
    Integer realmGet$numberOfArticles();
    String realmGet$objectId();
    KCVersion realmGet$parentVersion();
    Integer realmGet$position();
    KCIssue realmGet$previewParentIssue();
    String realmGet$productIdentifier();
    Integer realmGet$purchaseAttempts();
    Integer realmGet$purchaseSuccesses();
    Integer realmGet$rawStatus();
    String realmGet$rawUserInfo();
    Integer realmGet$year();
    void realmSet$addInParentIssue(KCIssue value);
    void realmSet$date(Date value);
    void realmSet$day(Integer value);
    void realmSet$hasRight(Boolean value);
    void realmSet$hasRightFromCatalog(Boolean value);
    void realmSet$inCatalog(Boolean value);
    void realmSet$inLibrary(Boolean value);
    void realmSet$isAddIn(Boolean value);
    void realmSet$isFree(Boolean value);
    void realmSet$isPreview(Boolean value);
    void realmSet$mid(String value);
    void realmSet$month(Integer value);
    void realmSet$name(String value);
    void realmSet$number(Integer value);
    void realmSet$numberOfArticles(Integer value);
    void realmSet$objectId(String value);
    void realmSet$parentVersion(KCVersion value);
    void realmSet$position(Integer value);
    void realmSet$previewParentIssue(KCIssue value);
    void realmSet$productIdentifier(String value);
    void realmSet$purchaseAttempts(Integer value);
    void realmSet$purchaseSuccesses(Integer value);
    void realmSet$rawStatus(Integer value);
    void realmSet$rawUserInfo(String value);
    void realmSet$year(Integer value);
}
