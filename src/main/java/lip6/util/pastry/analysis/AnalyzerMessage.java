/*
 * Base analyzer message whose priority is always the fixed value 15.
 */
package lip6.util.pastry.analysis;

import rice.p2p.commonapi.Message;

class AnalyzerMessage implements Message
{

  public int getPriority(){
    return 15;
  }

}
