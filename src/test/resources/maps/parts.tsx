<r14p r20p="parts" r4p="32" r5p="32">
 <r24p r28p="0"><r26p r18p="racer.png"/><r13p><r52p r20p="bodyType" r21p="DynamicBody"/><r52p r20p="density" r21p="1"/></r13p>
  <r16p><object r58p="0" r59p="0" r2p="32" r3p="32"/></r16p></r24p>
 <r24p r28p="1"><r26p r18p="racer.png"/></r24p>
 <r24p r28p="2"><r26p r18p="racer.png"/><r31p><r57p r50p="0" r51p="100"/><r57p r50p="1" r51p="100"/></r31p></r24p>
</r14p>
