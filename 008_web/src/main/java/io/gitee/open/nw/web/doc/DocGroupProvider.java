/*
 * Supplies the documentation groups from which DocConfig builds its grouped OpenAPI documents.
 */
package io.gitee.open.nw.web.doc;

import java.util.List;

public interface DocGroupProvider {
    List<DocGroup> docGroup();
}
