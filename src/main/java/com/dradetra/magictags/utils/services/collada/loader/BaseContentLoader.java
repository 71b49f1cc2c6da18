package com.dradetra.magictags.utils.services.collada.loader;

import android.renderscript.Matrix4f;

import com.dradetra.magictags.utils.xml.XmlNode;

public abstract class BaseContentLoader {

    /**
     * extractNodeTransformations always returns a matrix, so this returns an array unless that
     * call throws.
     */
    protected float[] extractNodeTransformationAsArray(XmlNode node) {
        Matrix4f result = extractNodeTransformations(node);
        return (result != null) ? result.getArray() : null;
    }

    /**
     * A matrix child takes precedence. Without one, translate, all three rotate children with sids
     * rotationX, rotationY and rotationZ, and scale must all be present, or the chained getData
     * call throws.
     */
    protected Matrix4f extractNodeTransformations(XmlNode node) {
        Matrix4f nodeMatrix = new Matrix4f();

        // If there is a matrix tag then convert the matrix in that tag and add it to the nodeMatrix
        if (node.getChild("matrix") != null) {
            Matrix4f nodeRawMatrix = convertToRawMatrix(
                    node
                            .getChild("matrix")
                            .getData()
                            .trim()
                            .split("\\s+")
            );
            // The starting identity times the raw matrix leaves the raw matrix unchanged.
            nodeMatrix.multiply(nodeRawMatrix);
        }
        else { // If there is no matrix tag
            // Extract the translation part and add it to the nodeMatrix
            Matrix4f nodeTranslation = convertToTranslationMatrix(
                    node
                            .getChild("translate")
                            .getData()
                            .trim()
                            .split("\\s+")
            );
            // Matrix4f.multiply post-multiplies, giving T * Rz * Ry * Rx * S. Scale applies to a
            // vertex first and translation last, so reordering these calls changes the result.
            nodeMatrix.multiply(nodeTranslation);

            // Extract rotations to matrices for each axis (x, y, z)
            Matrix4f rotationZ = convertToRotationMatrix(
                    node.getChildWithAttribute("rotate", "sid", "rotationZ")
                            .getData()
                            .trim()
                            .split("\\s+")
            );
            Matrix4f rotationY = convertToRotationMatrix(
                    node.getChildWithAttribute("rotate", "sid", "rotationY")
                            .getData()
                            .trim()
                            .split("\\s+")
            );
            Matrix4f rotationX = convertToRotationMatrix(
                    node.getChildWithAttribute("rotate", "sid", "rotationX")
                            .getData()
                            .trim()
                            .split("\\s+")
            );
            // Add the rotation matrices to the nodeMatrix
            nodeMatrix.multiply(rotationZ);
            nodeMatrix.multiply(rotationY);
            nodeMatrix.multiply(rotationX);

            // Extract the scaling part and add it to the nodeMatrix
            Matrix4f nodeScale = convertToScaleMatrix(
                    node
                            .getChild("scale")
                            .getData()
                            .trim()
                            .split("\\s+")
            );
            nodeMatrix.multiply(nodeScale);
        }

        return nodeMatrix;
    }

    /**
     * Needs at least 16 tokens or it throws ArrayIndexOutOfBoundsException. Any tokens past the
     * 16th are ignored.
     */
    protected float[] convertData(String[] rawData) {
        float[] matrixData = new float[16];
        for (int i = 0; i < matrixData.length; i++) {
            matrixData[i] = Float.parseFloat(rawData[i]);
        }

        return matrixData;
    }

    /**
     * Throws NumberFormatException on any non-numeric token. Empty data splits to a single empty
     * token, which also fails to parse.
     */
    protected float[] convertRawDataValues(String[] rawData) {
        float[] convertedData = new float[rawData.length];
        for (int i = 0; i < rawData.length; i++) {
            convertedData[i] = Float.parseFloat(rawData[i]);
        }
        return convertedData;
    }

    public Matrix4f convertToTranslationMatrix(String[] rawValues) {
        float[] translateValues = convertRawDataValues(rawValues);

        Matrix4f translateMatrix = new Matrix4f();
        // Uses the first three values only. Fewer than three throw ArrayIndexOutOfBoundsException.
        translateMatrix.loadTranslate(translateValues[0], translateValues[1], translateValues[2]);

        return translateMatrix;
    }

    public Matrix4f convertToRotationMatrix(String[] rawValues) {
        // Parse the axis (x, y, z) and angle values
        float[] rotationValues = convertRawDataValues(rawValues);

        // Go from angle-axis to 4x4 matrix
        Matrix4f rotationMatrix = new Matrix4f();
        // Data is laid out as axis x, y, z, then angle, while loadRotate takes the angle first, in
        // degrees. "0 0 1 90" is 90 degrees about Z.
        rotationMatrix.loadRotate(rotationValues[3], rotationValues[0], rotationValues[1], rotationValues[2]);

        return rotationMatrix;
    }

    public Matrix4f convertToScaleMatrix(String[] rawValues) {
        float[] scaleValues = convertRawDataValues(rawValues);

        Matrix4f scaleMatrix = new Matrix4f();
        scaleMatrix.loadScale(scaleValues[0], scaleValues[1], scaleValues[2]);

        return scaleMatrix;
    }

    public Matrix4f convertToRawMatrix(String[] rawValues) {
        float[] values = convertRawDataValues(rawValues);

        // <matrix> text is row-major while Matrix4f stores column-major; expects exactly 16 values.
        Matrix4f rawMatrix = new Matrix4f(values);
        rawMatrix.transpose();
        return rawMatrix;
    }
}
