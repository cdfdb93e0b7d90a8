// Stand-in for the AMap location SDK's GsmCellPayload (com.amap.openapi), which no served AMap jar
// holds: a GSM cell.
package com.amap.openapi;

public class GsmCellPayload extends CellPayload {
}
