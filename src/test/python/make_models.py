"""Writes the two tiny ONNX models the tests use into src/test/assets (run with Debian's python3-onnx).

corners.onnx: input 1x3x256x256; outputs simcc_x, simcc_y (1x4x512) peak at the brightest pixel of
each image quadrant (A0 top-left, A8 top-right, J0 bottom-left, J8 bottom-right), bin = 2 * pixel.
grid.onnx: input 1x3x315x280; output 1x90x16, the softmax of each board point's nearness to the 16
colours of PALETTE (in the order of BoardRecognizer.classLabels), read at the point's pixel.
"""
import os
import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

PALETTE = [(255, 255, 255), (128, 128, 128),
           (255, 0, 0), (255, 128, 0), (255, 0, 128), (128, 0, 0), (255, 255, 0), (255, 128, 128), (255, 0, 255),
           (0, 0, 0), (0, 0, 128), (0, 128, 0), (0, 128, 128), (0, 0, 255), (0, 255, 0), (0, 255, 255)]
MEAN = np.array([123.675, 116.28, 103.53])
STD = np.array([58.395, 57.12, 57.375])
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "assets")


def const(name, array):
    return helper.make_node("Constant", [], [name], value=numpy_helper.from_array(np.asarray(array), name))


def save(nodes, inputs, outputs, file):
    graph = helper.make_graph(nodes, file, inputs, outputs)
    model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
    model.ir_version = 8
    onnx.checker.check_model(model)
    onnx.save(model, os.path.join(OUT, file))


def corners():
    nodes = [const("axes", np.array([1], np.int64)), const("quads", np.array([2, 128, 2, 128], np.int64)),
             const("flat", np.array([4, 128 * 128], np.int64)), const("n", np.array(128, np.int64)),
             const("two", np.array(2, np.int64)), const("depth", np.array([512], np.int64)),
             const("values", np.array([0, 1], np.float32)), const("zero", np.array([0], np.int64)),
             const("qx", np.array([0, 128, 0, 128], np.int64)), const("qy", np.array([0, 0, 128, 128], np.int64)),
             helper.make_node("ReduceSum", ["input", "axes"], ["light"], keepdims=0),
             helper.make_node("Reshape", ["light", "quads"], ["q"]),
             helper.make_node("Transpose", ["q"], ["qt"], perm=[0, 2, 1, 3]),
             helper.make_node("Reshape", ["qt", "flat"], ["qf"]),
             helper.make_node("ArgMax", ["qf"], ["at"], axis=1, keepdims=0),
             helper.make_node("Mod", ["at", "n"], ["lx"]), helper.make_node("Div", ["at", "n"], ["ly"])]
    for axis in ("x", "y"):
        nodes += [helper.make_node("Add", ["l" + axis, "q" + axis], ["p" + axis]),
                  helper.make_node("Mul", ["p" + axis, "two"], ["b" + axis]),
                  helper.make_node("OneHot", ["b" + axis, "depth", "values"], ["h" + axis]),
                  helper.make_node("Unsqueeze", ["h" + axis, "zero"], ["simcc_" + axis])]
    save(nodes, [helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, 256, 256])],
         [helper.make_tensor_value_info("simcc_" + a, TensorProto.FLOAT, [1, 4, 512]) for a in "xy"], "corners.onnx")


def grid():
    points = [round(17.35 + 31.11 * r) * 280 + round(17.35 + 30.625 * c) for r in range(10) for c in range(9)]
    colours = (np.array(PALETTE) - MEAN) / STD
    nodes = [const("shape", np.array([3, 315 * 280], np.int64)), const("points", np.array(points, np.int64)),
             const("w", (2 * colours.T).astype(np.float32)), const("b", -(colours ** 2).sum(1).astype(np.float32)),
             const("out", np.array([1, 90, 16], np.int64)),
             helper.make_node("Reshape", ["input", "shape"], ["flat"]),
             helper.make_node("Gather", ["flat", "points"], ["px"], axis=1),
             helper.make_node("Transpose", ["px"], ["pt"], perm=[1, 0]),
             helper.make_node("MatMul", ["pt", "w"], ["dot"]), helper.make_node("Add", ["dot", "b"], ["logits"]),
             helper.make_node("Softmax", ["logits"], ["p"], axis=-1),
             helper.make_node("Reshape", ["p", "out"], ["output"])]
    save(nodes, [helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, 315, 280])],
         [helper.make_tensor_value_info("output", TensorProto.FLOAT, [1, 90, 16])], "grid.onnx")


corners()
grid()
