/*
 * Assigns icon class strings to TreeNode trees for display. Dimension trees and view trees are
 * walked depth-first by two separate recursive helpers that share the same guards: a set of
 * visited node ids, so an id met again is skipped, and a depth counter that stops descent at
 * MAX_DEPTH. setDimTypeIcon works on a flat node list instead, resolving each node's dimension
 * type through the passed rows and a query on epbs_dimtype.
 */
package kd.epm.epbs.business.model.dimension;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.elasticsearch.common.Strings;

/**
 * @Description ：树结构 Icon 设置
 *
 */
public class TreeNodeIconUtil {

	/**
	 * Depth bound for both recursive walks: the root's children are depth 0, so at most 20 levels
	 * below the root receive icons and deeper nodes are left unchanged.
	 */
	public final static int MAX_DEPTH = 20;

	/**
	 * Public and non-final, so reassigning these changes the icons used by every later call.
	 */
	public static String FOLDER_ICON = "kdfont kdfont-wenjianjia2";
	public static String LEAF_ICON = "kdfont kdfont-jichuziliao4";

	/**
	 * 设置维度树结构Icon
	 * @param root
	 */
	public static void setTreeFolderIcon(TreeNode root) {
		if (root == null) {
			return;
		}
		List<TreeNode> children = root.getChildren();
		if (children == null || children.isEmpty()) {
			return;
		}
		// The root itself gets no icon here; only its descendants do.
		setTreeFolderIconRecursively(children, new HashSet<>(), 0);
	}

	/**
	 * 递归设置维度树结构的Icon
	 * @param nodes
	 * @param processedNodeIds 已处理的节点，过滤出现环的节点
	 * @param depth 排除爆栈;处理死循环
	 */
	private static void setTreeFolderIconRecursively(List<TreeNode> nodes, Set<String> processedNodeIds, int depth) {
		if (nodes == null || nodes.isEmpty() || depth >= MAX_DEPTH) {
			return;
		}
		for (TreeNode node : nodes) {
			// Set.add returns false for an id already seen, so a node reached again through a
			// cycle or sharing an id is skipped together with its subtree; a null id is accepted
			// once and later null ids are skipped.
			if (!processedNodeIds.add(node.getId())) {
				continue;
			}
			List<TreeNode> children = node.getChildren();
			// A null or empty child list means leaf icon; any node with children gets the folder
			// icon and is descended into.
			if (children == null || children.isEmpty()) {
				node.setIcon(LEAF_ICON);
			} else {
				node.setIcon(FOLDER_ICON);
				setTreeFolderIconRecursively(children, processedNodeIds, depth + 1);
			}
		}
	}

	/**
	 * 设置视图树的Icon
	 * @param root
	 * @Description 视图树也是树结构，与维度的区别
	 * 	* 维度树选择非叶子节点是可以的，视图树不可以；
	 * 	如果树节点Id包含"@"这条标识就是视图，另一点维度和视图的Icon有区别，所以需要关注
	 */
	public static void setViewIcon(TreeNode root) {
		// Any exception during the walk is caught and discarded, leaving icons already set in
		// place.
		try{
		    if (root == null) {
                return;
            }
            List<TreeNode> nodes = root.getChildren();
            if (nodes == null || nodes.isEmpty()) {
                return;
            }
            // Unlike setTreeFolderIcon, the root also receives the folder icon, but only when it
            // has children.
            root.setIcon(FOLDER_ICON);
            setFolderIconRecursively(nodes, new HashSet<>(), 0);
		}catch(Exception e){
		}
	}

	private static void setFolderIconRecursively(List<TreeNode> nodes, Set<String> processedNodeIds, int depth) {
		if (nodes == null || nodes.isEmpty() || depth >= MAX_DEPTH) {
			return;
		}
		for (TreeNode node : nodes) {
			if (!processedNodeIds.add(node.getId())) {
				continue;
			}
			List<TreeNode> children = node.getChildren();
			// An id containing "@" marks a view, which gets the leaf icon even if it has children;
			// a null child list also means leaf, but a non-view node with an empty, non-null list
			// gets the folder icon, unlike the dimension walk.
			if ((node.getId() != null && node.getId().contains("@")) || children == null) {
				node.setIcon(LEAF_ICON);
			} else {
				node.setIcon(FOLDER_ICON);
			}
			// Children are visited whichever icon was chosen, so nodes beneath a view id still get
			// icons.
			if (children != null && !children.isEmpty()) {
				setFolderIconRecursively(children, processedNodeIds, depth + 1);
			}
		}
	}
	/**
	 * 设置维度树结构图标,按照类型设置图标
	 * @param types 从数据库查询的维度类型集合
	 * @param nodes 维度树结节点集合
	 */
	public static void setDimTypeIcon(DynamicObjectCollection types,List<TreeNode> nodes){
	    try{
            //设置图标字典
            Map<String, String> dic = new HashMap<String, String>(16);
            // Keys are dimension type numbers read from epbs_dimtype; DataType and Scenario share
            // the same icon.
            dic.put("InternalCompany", "kdfont kdfont-gongyingshang5");
            dic.put("Entity", "kdfont kdfont-bumen2");
            dic.put("Period", "kdfont kdfont-rili");
            dic.put("Account", "kdfont kdfont-jiliangdanwei");
            dic.put("Currency", "kdfont kdfont-qian15");
            dic.put("Year", "kdfont kdfont-daijiesuan");
            dic.put("Process", "kdfont kdfont-liuliang2");
            dic.put("DataType", "kdfont kdfont-kecheng");
            dic.put("FEntity", "kdfont kdfont-weiduzhitianchong2");
            dic.put("Version", "kdfont kdfont-zhideng2");
			dic.put("Scenario", "kdfont kdfont-kecheng");
            String custom="kdfont kdfont-zidingyi";

            //循环取得id和typeid一一对应关系
            Map<Long,Long> dimId2TypeIdMap = new HashMap<>(types.size());
            types.forEach(x->{
            	dimId2TypeIdMap.put(x.getLong("id"), x.getLong("dtypeid"));
			});
            //取得所有typeid的集合
            List<Long> typeIds = types.stream().map(x->x.getLong("dtypeid")).collect(Collectors.toList());
            //根据所有typeid的集合查出基础资料中的数据，并循环取得id和number一一对应关系
            DynamicObjectCollection dimTypeRows = QueryServiceHelper.query("epbs_dimtype", "id, number", new QFilter[] { new QFilter("id", "in", typeIds) });
            Map<Long,String> typeId2NumberMap = new HashMap<>();
            dimTypeRows.forEach(x->{
				typeId2NumberMap.put(x.getLong("id"), x.getString("number"));
			});
            //按维度类型编码从字典中取图标，未匹配时使用自定义图标
            nodes.forEach(item -> {
                // Each node first gets the custom icon and keeps it unless the whole lookup chain
                // resolves: for example node id "101", a types row with id 101 and dtypeid 7, and
                // an epbs_dimtype row 7 numbered "Period" end with the Period icon, while a number
                // such as "Foo" falls back to custom.
                item.setIcon(custom);
                if (Strings.isNullOrEmpty(item.getId())) {
                    return;
                }
                // Long.parseLong throws on a non-numeric id; the surrounding catch then ends the
                // loop, so nodes after that one keep whatever icon they had.
                if (!dimId2TypeIdMap.containsKey(Long.parseLong(item.getId()))) {
                    return;
                }
                Long typeId = dimId2TypeIdMap.get(Long.parseLong(item.getId()));
                if (!typeId2NumberMap.containsKey(typeId)) {
                    return;
                }
                String type = typeId2NumberMap.get(typeId);
                if (!Strings.isNullOrEmpty(type)){
                    item.setIcon(dic.getOrDefault(type,custom));
                }
            });
        }catch (Exception e){

	    }
    }
}
