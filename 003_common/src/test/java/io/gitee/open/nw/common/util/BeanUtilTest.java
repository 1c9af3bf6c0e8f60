/*
 * Tests BeanUtil's property copying, partial updates, tree building from flat parent-id lists and
 * conversion of objects to camelCase and underscore maps, using one self-referencing Node type.
 */
package io.gitee.open.nw.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.junit.jupiter.api.Test;

class BeanUtilTest {

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Node {
        private Long id;
        private Long parentId;
        private String userName;
        private Date createTime;
        private List<Node> children;
    }

    @Test
    void convertToCopiesPropertiesAndRunsCallback() {
        Node source = new Node(1L, null, "a", null, null);
        // The callback receives source and target, and the parentId of 9 it sets is what the
        // result holds.
        Node target = BeanUtil.convertTo(source, Node::new, (s, t) -> t.setParentId(9L));
        assertEquals("a", target.getUserName());
        assertEquals(9L, target.getParentId());
    }

    @Test
    void updateObjectSkipsNullsAndTimestamps() {
        Date created = new Date(0);
        Node target = new Node(1L, 2L, "old", created, null);
        // The update source has null id and parentId and a fresh createTime, yet the target keeps
        // parentId 2 and its original createTime; only userName changes.
        BeanUtil.updateObject(new Node(null, null, "new", new Date(), null), target);
        assertEquals("new", target.getUserName());
        assertEquals(2L, target.getParentId());
        assertEquals(created, target.getCreateTime());
    }

    @Test
    void treefyHangsChildrenUnderParentsAtAnyDepth() {
        List<Node> list = new ArrayList<>(List.of(
                new Node(3L, 2L, "grandchild", null, null),
                new Node(1L, null, "root", null, null),
                new Node(2L, 1L, "child", null, null),
                new Node(4L, 99L, "orphan", null, null)));
        // Fields are named by string: the children list, the id and the parent id. The grandchild
        // comes before its parent, so nesting must not depend on order; the orphan whose parent 99
        // is absent does not remain at top level, leaving only root.
        BeanUtil.treefy(list, "children", "id", "parentId");
        assertEquals(1, list.size());
        Node child = list.get(0).getChildren().get(0);
        assertEquals("child", child.getUserName());
        assertEquals("grandchild", child.getChildren().get(0).getUserName());
    }

    @Test
    void objectsBecomeMaps() {
        Node node = new Node(1L, null, "a", new Date(0), null);
        Map<String, Object> map = BeanUtil.objectToMap(node);
        assertEquals("a", map.get("userName"));
        assertEquals(19, ((String) map.get("createTime")).length());
        assertNull(map.get("parentId"));

        Map<String, Object> underline = BeanUtil.objectToUnderlineMap(node);
        assertEquals("a", underline.get("user_name"));
        assertEquals(1L, underline.get("id"));
    }
}
