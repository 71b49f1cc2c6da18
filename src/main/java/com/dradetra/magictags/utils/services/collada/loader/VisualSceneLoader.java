package com.dradetra.magictags.utils.services.collada.loader;

import android.opengl.Matrix;
import android.renderscript.Matrix4f;

import com.dradetra.magictags.utils.services.collada.entities.NodeData;
import com.dradetra.magictags.utils.services.collada.entities.SkeletonData;
import com.dradetra.magictags.utils.services.collada.entities.SkinningData;
import com.dradetra.magictags.utils.services.collada.entities.VisualSceneData;
import com.dradetra.magictags.utils.xml.XmlNode;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Processa os dados da Hierarquia da Cena de ColladaBase para criar uma
 * representação da Hierarquia da Cena de estrutura em árvore.
 * Esta classe é Responsável por carregar arquivos Collada com hierarquias de nó de cena.
 */
public class VisualSceneLoader extends BaseContentLoader {
	/**
	 * Rotation applied to COLLADA transforms; built once in the static block and shared, so it
	 * must never be written to after initialisation.
	 */
	private static final float[] CORRECTION = new float[16];

	static {
		Matrix.setIdentityM(CORRECTION, 0);
		// Rotates -90 degrees about X, mapping a Z-up scene to Y-up: a point at (0, 0, 1) ends up
		// at (0, 1, 0).
		Matrix.rotateM(CORRECTION, 0, CORRECTION, 0, -90, 1, 0, 0);
	}

	/**
	 * Reset for each top-level node, so the count and the NodeData indices restart at 1 per root
	 * tree.
	 */
	private int nodeCount = 0;

	private XmlNode visualScene;
	private Map<String, SkinningData> skinningDataMap;
	/**
	 * Carries state across the recursion: set when a joint child is found and read by
	 * extractNodeSkeletonData, so it must be assigned before that call.
	 */
	private SkinningData currentSkinData;

	private Map<String, NodeData> sceneGeometryMap;     // meshId <-> NodeData
	private Map<String, SkeletonData> sceneSkeletonMap; // meshId <-> SkeletonData

	public VisualSceneLoader(XmlNode visualSceneNode, Map<String, SkinningData> skinningDataMap) {
		this.visualScene = visualSceneNode.getChild("visual_scene");
		this.skinningDataMap = skinningDataMap;
	}

	/**
	 * Extraia a Hierarquia da Cena de nós imbuídos em XML, derivados
	 * do XML carregado na construção VisualSceneLoader.
	 */
	public VisualSceneData extractVisualSceneHierarchy() {
		//  A chave informa o id do nó; o valor é a raiz da Hierarquia de Cena parseada.
		Map<String, NodeData> nodeResults = new HashMap<>();
		// Both maps are recreated on each call, so calling again discards the previous results;
		// LinkedHashMap keeps insertion order for the consumer.
		sceneSkeletonMap = new LinkedHashMap<>();
		sceneGeometryMap = new LinkedHashMap<>();

		// Encontre e Mapeamento <Nó>s que têm uma referência SkinData
		// (sua matriz local é atribuída ao SkinData)
		findAllSkinReferences(visualScene);

		int finalCount = 0;
		for (XmlNode visualNode : visualScene.getChildren("node")) {
			// Limpa as estatísticas
			nodeCount = 0;
			// Clearing here keeps a skin found under one root from being reused by joints under
			// the next root.
			currentSkinData = null;

			String nodeId = visualNode.getAttribute("id");
			NodeData headNode = extractSceneHierarchyData(visualNode);

			if (headNode != null) {
				nodeResults.put(nodeId, headNode);
			}

			// Conte os nós
			finalCount += (nodeCount);
		}

		// Completa o sceneSkeletonMap com os esqueletos cujo jointId corresponde
		// ao skeletonId de um SkinningData ainda não mapeado
		populateMissingSkeletonMapBySkinData();

		// finalCount sums the non-joint nodes across all roots; roots that are themselves joints
		// contribute nothing and are absent from nodeResults.
		return new VisualSceneData(finalCount, nodeResults, sceneGeometryMap, sceneSkeletonMap);
	}

	/**
	 * Este método usa uma travessia de profundidade inicial da árvore de nós visuais para produzir NodeData
	 * conforme definido pelo COLLADA em 'library_visual_scene'.
	 *
	 * @param rootXmlNode Raiz da cena
	 * @return o Nó associado a partir do XML Collada
	 */
	private NodeData extractSceneHierarchyData(XmlNode rootXmlNode) {
		return loadVisualNodeData(rootXmlNode, true);
	}

	/**
	 * Carregue os dados em um XmlNode para um NodeData. O XmlNode pode ser um
	 * Nó normal ou um OSSO.
	 *
	 * @param node    node imbuído na fonte XML
	 * @param _isRoot true para raiz do nó
	 * @return NodeData para o nó
	 */
	private NodeData loadVisualNodeData(XmlNode node, boolean _isRoot) {
		NodeData nodeData;

		/**
		 * Processa o nó normal
		 * */
		nodeData = extractMainNodeData(node, _isRoot);

		if (nodeData == null) {
			// A root joint has no parent node to extract its skeleton, so it is extracted here
			if (_isRoot) {
				currentSkinData = findSkinDataBySkeletonId(node.getAttribute("id"));
				if (currentSkinData == null) {
					currentSkinData = findSkinDataBySkeletonId(node.getAttribute("sid"));
				}
				extractNodeSkeletonData(node, null);
			}
			return null; // Não há dados de nó (o nó é um osso, tratado em extractNodeSkeletonData)
		}

		/**
		 * Processa os nós filhos
		 * */
		for (XmlNode childNode : node.getChildren("node")) {

			String type = childNode.getAttribute("type");

			if ("joint".equalsIgnoreCase(type)) {

				// É um OSSO, encontre o SkinningData associado
				String nameId = childNode.getAttribute("id");
				String nameSId = childNode.getAttribute("sid");

				// Procura o SkinningData pelo id do osso e, se não encontrar, pelo sid
				currentSkinData = findSkinDataBySkeletonId(nameId);
				if (currentSkinData == null) {
					currentSkinData = findSkinDataBySkeletonId(nameSId);
				}

				// The joint's subtree is handed to SkeletonLoader and is not recursed into here,
				// so joints never become NodeData children.
				SkeletonData skeletonData = extractNodeSkeletonData(childNode, node);
				if (skeletonData != null) {
					skeletonData.setHeadJointParent(nodeData);
				}
			} else {

				// Processa nodes normais existentes, não OSSO
				if (childNode.getChild("instance_controller") != null && childNode.getChild("instance_controller").getChild("skeleton") != null) {
					// nó com controlador de esqueleto: sem tratamento específico
				}

				NodeData childData = loadVisualNodeData(childNode, false);
				if (childData != null) {
					nodeData.addChild(childData);
				}

			}

		}

		return nodeData;

	}

	/**
	 * Extrair dados de nó principal existentes (não osso)
	 *
	 * @param node   instância do nó
	 * @param isRoot true para raiz do nó
	 * @return NodeData
	 */
	private NodeData extractMainNodeData(XmlNode node, boolean isRoot) {
		// Extrair atributos
		String nameId = node.getAttribute("id");
		String nameSId = node.getAttribute("sid");
		String type = node.getAttribute("type");

		// Case-insensitive, so "JOINT" and "joint" are both treated as bones and yield no
		// NodeData.
		boolean isJoint = ("joint".equalsIgnoreCase(type));
		if (isJoint)
		// Não processa o osso, processe apenas o <node> normal.
		{
			return null;
		}

		Matrix4f localMat = extractNodeTransformations(node);

		// Incremented before constructing the NodeData, so the first node of a root gets index 1.
		nodeCount++;

		// Obtenha o id da malha deste nó (Geometry, Controladores)
		String effectiveId = null;

		// SkinningData existe que referencia este nó?
		SkinningData skinData = findSkinDataForVisualNode(node);

		// A skin controller takes priority over instance_geometry when choosing the mesh id.
		if (skinData != null) {
			// Sim, é um dado de skin, use seu meshId
			effectiveId = skinData.meshId;
		} else {

			// Não, então verifique geometria (ou seja <instance_geometry url="#pCube8-pCube8-mesh" />)
			effectiveId = findMeshIdForVisualNode(node);

		}

		NodeData toAdd = new NodeData(nodeCount, nameId, effectiveId, localMat.getArray(), NodeData.Type.NODE);

		// Later nodes with the same mesh id overwrite earlier ones, so the map keeps only the last
		// node per mesh.
		if (effectiveId != null) {
			// Associa a malha ao NodeData.
			sceneGeometryMap.put(effectiveId, toAdd);
		}

		return toAdd;
	}

	/**
	 * Extraia a pose ou a configuração inata do OSSO-nó. (Expresso em COLLADA
	 * como Nó tipo="JOINT"). Esses nós são interligados
	 * osso Filho <-> PAIS
	 *
	 * @param node   instância do nó
	 * @param parent instância do pai do nó
	 * @return SkeletonData
	 */
	private SkeletonData extractNodeSkeletonData(XmlNode node, XmlNode parent) {
		// Extrair atributos
		String nameId = node.getAttribute("id");
        String nameSId = node.getAttribute("sid");
        String type = node.getAttribute("type");

        // Processa o osso
        boolean isJoint = ("joint".equalsIgnoreCase(type));
        if (!isJoint) {
			return null;
		}

        List<String> jointOrder = null;

        // With exactly one skin in the file, unmatched joints are attributed to it; with several,
        // they stay unassigned and the skeleton is dropped.
        if (currentSkinData == null && skinningDataMap.size() == 1) {
			currentSkinData = skinningDataMap.values().iterator().next();
		}

        if (currentSkinData != null) {
			jointOrder = currentSkinData.jointOrder;
		}

        // Processa os ossos na ordem definida pelo SkinData
        SkeletonLoader skeletonLoader = new SkeletonLoader(parent, jointOrder);
        SkeletonData skeletonData = skeletonLoader.extractBoneData(node);
        if (skeletonData != null && currentSkinData != null) {
			String effectiveId = currentSkinData.meshId;

			// Se já existe um, essa versão tem mais filhos?
			if (sceneSkeletonMap.containsKey(currentSkinData.meshId)) {
				SkeletonData existing = sceneSkeletonMap.get(currentSkinData.meshId);
				if (skeletonData.headJoint.children.size() > existing.headJoint.children.size()) {
					effectiveId = currentSkinData.meshId;
				} else {
					// Cria uma chave única com base no tamanho do SkeletonMap.
					effectiveId = (currentSkinData.meshId + "::" + sceneSkeletonMap.size());
				}
			}
			sceneSkeletonMap.put(effectiveId, skeletonData);
			return skeletonData;
		}
        // A skeleton without an associated SkinningData is discarded, so its parent gets no
        // setHeadJointParent.
        return null;
	}

	/**
	 * Retorna o SkinningData que referencia a malha informada.
	 *
	 * @param meshId Identificador do Mesh
	 * @return SkinningData
	 */
	private SkinningData findSkinDataByMeshId(String meshId) {
		// Validações
		if (meshId == null) {
			return null;
		}

		if (skinningDataMap == null || skinningDataMap.isEmpty()) {
			return null;
		}

		for (SkinningData rootSkinData : skinningDataMap.values()) {
			if (meshId.equals(rootSkinData.meshId)) {
				return rootSkinData;
			}
		}

		return null;
	}

	/**
	 * Retorna o primeiro Dado de Skinning que tem o SkeletonId específico.
	 *
	 * @param skeletonId Id do esqueleto
	 * @return SkinningData
	 */
	private SkinningData findSkinDataBySkeletonId(String skeletonId) {
		// Validações
		if (skeletonId == null) {
			return null;
		}

		if (skinningDataMap == null || skinningDataMap.isEmpty()) {
			return null;
		}

		for (SkinningData rootSkinData : skinningDataMap.values()) {
			if (skeletonId.equals(rootSkinData.skeletonId)) {
				return rootSkinData;
			}
		}

		return null;
	}

	/**
	 * Determina se o XmlNode dado tem uma referência SkinningData através do
	 * seu instance_controller. Atribui o skeletonId ao SkinningData encontrado.
	 *
	 * @param node    node em xml para encontrar a referência
	 * @return SkinningData do Node dado
	 */
	private SkinningData findSkinDataForVisualNode(XmlNode node) {
		// Validações
		if (node == null) {
			return null;
		}

		if (skinningDataMap == null || skinningDataMap.isEmpty()) {
			return null;
		}

		// Requisito: instance_controller com um <skeleton> preenchido
		XmlNode instanceController = node.getChild("instance_controller");
		if (instanceController == null
				|| instanceController.getChild("skeleton") == null
				|| instanceController.getChild("skeleton").getData() == null) {
			return null;
		}

		// substring(1) drops the leading '#' of the URI reference, e.g. "#root" becomes "root"; an
		// empty string here would throw.
		String skeletonId = instanceController.getChild("skeleton").getData().substring(1);

		// Assumes the url attribute exists and starts with '#'.
		String controllerId = instanceController.getAttribute("url").substring(1);

		for (SkinningData rootSkinData : skinningDataMap.values()) {
			if (controllerId.equals(rootSkinData.skinControllerId)) {
				// Mutates the shared SkinningData; the last visual node referencing a controller
				// determines its skeletonId.
				rootSkinData.setSkeletonId(skeletonId);
				return rootSkinData;
			}
		}

		return null;
	}

	/**
	 * Determine se o nó está referenciando uma malha ou não. Se o nó
	 * tem uma malha, em seguida, o id da malha será retornado.
	 *
	 * @param node    node a ser processado
	 * @return string com Geometria Id
	 */
	private String findMeshIdForVisualNode(XmlNode node) {
		String geoId = null;

		if (node == null) {
			return null;
		}

		// O nó está referenciando algum <geometria>?
		// IE:<instance_geometry sid="Cubo" url="#Cubo-malha" nome="Cubo">
		XmlNode instanceGeo = node.getChild("instance_geometry");

		if (instanceGeo != null) {
			// Nó faz referência à malha, obter id de geo e processar
			geoId = instanceGeo.getAttribute("url");

			if (geoId != null) {
			// Remova o # associado
				geoId = geoId.substring(1);
			}
		}

		return geoId;
	}

	/**
	 * Percorre recursivamente os nós visuais e, para cada nó que referencia
	 * um SkinningData, atribui a matriz local do nó ao SkinningData associado.
	 *
	 * @param rootNode node a ser processado
	 */
	private void findAllSkinReferences(XmlNode rootNode) {
		// Validações
		if (rootNode == null) {
			return;
		}

		for (XmlNode node : rootNode.getChildren("node")) {
			SkinningData skinningData = findSkinDataForVisualNode(node);
			if (skinningData != null) {
				// É um modelo de esqueleto, então atribua ao SkinningData a matriz do nó
				Matrix4f localBindMatrix = extractNodeTransformations(node);
				// Every node referencing the same skin overwrites the transform, so the last one
				// visited in depth-first order wins.
				skinningData.setLocalTransform(localBindMatrix.getArray());
			}
			findAllSkinReferences(node); // procura em todos os filhos
		}
	}

	/**
	 * Para cada SkinningData cujo meshId ainda não está no sceneSkeletonMap,
	 * adiciona os esqueletos cujo jointId é igual ao skeletonId do SkinningData.
	 */
	private void populateMissingSkeletonMapBySkinData() {
		// Validações
		if (skinningDataMap == null || skinningDataMap.isEmpty()) {
			return;
		}

		// Collected separately so sceneSkeletonMap is not modified while it is being iterated.
		Map<String, SkeletonData> missingSkeletons = new LinkedHashMap<>();
		for (SkinningData skinningData : skinningDataMap.values()) {
			if (sceneSkeletonMap.containsKey(skinningData.meshId)) {
				// Esqueleto dos Dados de Skin, já no Mapa do Esqueleto
				continue;
			} else {
				for (SkeletonData skeletonData : sceneSkeletonMap.values()) {
					// skeletonId is only set when a visual node referenced this skin, so a skin
					// never referenced would make this equals call throw.
					if (skinningData.skeletonId.equals(skeletonData.jointId)) {
						// Several matching skeletons overwrite each other under one meshId; the
						// last in map order remains.
						missingSkeletons.put(skinningData.meshId, skeletonData);
					}
				}
			}
		}

		if (!missingSkeletons.isEmpty()) {
			sceneSkeletonMap.putAll(missingSkeletons);
		}
	}
}
