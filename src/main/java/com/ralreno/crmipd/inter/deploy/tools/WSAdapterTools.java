/*
 * Runs an interactive console session that turns a WSDL file into template text for each
 * operation. The outer loop first reads lines until one names an existing regular file, which sets
 * flag. The next pass asks for S (server) or C (client) and calls processWSDL with isProvider true
 * or false. For each operation in the returned map it prints the binding template, key=path lines
 * from the binding list, and the parsing template that generateUnBindXSLT builds from the
 * unbinding list. It returns after one full pass.
 */
package com.ralreno.crmipd.inter.deploy.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WSAdapterTools {

    public static void main(String[] args) {
        // Declared outside the try so the finally block can close it; it stays null if obtaining
        // ws throws first.
        BufferedReader reader = null;
        try {
            WebServiceDeployUtil ws = WebServiceDeployUtilFactory.instance();

            reader = new BufferedReader(new InputStreamReader(System.in));

            String wsdl = "";
            // Stays false until a valid WSDL path is read, then switches the outer loop from path
            // input to the S/C prompt.
            boolean flag = false;
            System.out.println("请输入WSDL路径：");
            while (true) {
                if (flag) {
                    System.out.println("生成服务端/客户端？(请选择S/C)");
                    while (true) {
                        // At end of input readLine returns null, so the trim call throws and the
                        // catch block prints the trace.
                        String type = reader.readLine();

                        // Blank input prints an empty line and waits again without repeating the
                        // S/C question.
                        if (type.trim().equals("")) {
                            System.out.println();

                            continue;
                        }

                        // Case is ignored but surrounding spaces are not, so " s" falls through to
                        // the invalid-input message.
                        if (type.toLowerCase().equals("s")) {

                            // Each map value is cast to a String[] and read at indexes 0 to 3 as
                            // binding template, binding list, unbinding list and SOAPAction; each
                            // key is printed as the method name.
                            Map map = ws.processWSDL(wsdl, true);

                            Set keySet = map.keySet();
                            Iterator it = keySet.iterator();
                            while (it.hasNext()) {
                                System.out.println("---------------------------------");
                                String key = (String) it.next();

                                String[] ss = (String[]) map.get(key);
                                String bindingxslt = ss[0];
                                String bindingcsv = ss[1];
                                String unbindingcsv = ss[2];
                                String soapAction = ss[3];

                                System.out.println("方法" + key + "相关模板信息如下：");
                                System.out.println("生成服务端响应SOAP的模板：");
                                System.out.println(bindingxslt);
                                System.out.println("*******************************");
                                System.out.println("生成默认服务端响应SOAP模板的cfg文件：");
                                String[] items = bindingcsv.split(",");
                                String temp;
                                int index = 0;
                                for (int i = 0; i < items.length; i++) {
                                    temp = items[i];
                                    // An index greater than 0 skips items that have no dot or
                                    // start with one; the key is the text after the first dot, so
                                    // "req.a.b" prints "a.b=req.a.b".
                                    if ((index = temp.indexOf(".")) > 0) {
                                        String mmlKey = temp.substring(index + 1);

                                        System.out.println(mmlKey + "=" + temp);
                                    }
                                }



                                System.out.println("******************************");
                                items = unbindingcsv.split(",");
                                String cfg = "";
                                // Builds one cfg string, e.g. "a.x,b.y" gives "a.x=x,b.y=y", which
                                // generateUnBindXSLT turns into the parsing template.
                                for (int i = 0; i < items.length; i++) {
                                    temp = items[i];
                                    if ((index = temp.indexOf(".")) > 0) {
                                        cfg += temp;
                                        cfg += "=";
                                        cfg += temp.substring(index + 1);

                                        // The comma depends on the item's position, not on whether
                                        // the item was kept, so for "a.x,b" the skipped last item
                                        // leaves "a.x=x,".
                                        if (i != items.length - 1) {
                                            cfg += ",";
                                        }
                                    }

                                }
                                String unBindxslt = ws.generateUnBindXSLT(cfg);
                                System.out.println("生成默认解析客户请求模板：");
                                System.out.println(unBindxslt);
                            }
                            // Ends the tool after one server pass; the finally block then closes
                            // the reader.
                            return;
                        }

                        if (type.toLowerCase().equals("c")) {

                            // Client mode passes isProvider false and, unlike the server branch,
                            // also prints the SOAPAction.
                            Map map = ws.processWSDL(wsdl, false);
                            Set keySet = map.keySet();
                            Iterator it = keySet.iterator();
                            while (it.hasNext()) {
                                System.out.println("---------------------------------");
                                String key = (String) it.next();

                                String[] ss = (String[]) map.get(key);
                                String bindingxslt = ss[0];
                                String bindingcsv = ss[1];
                                String unbindingcsv = ss[2];
                                String soapAction = ss[3];

                                System.out.println("方法" + key + "相关模板信息如下：");
                                System.out.println("SOAPActoin=" + soapAction);
                                System.out.println("生成请求SOAP的模板：");
                                System.out.println(bindingxslt);
                                System.out.println("*******************************");
                                System.out.println("生成默认SOAP模板的cfg文件：");
                                String[] items = bindingcsv.split(",");
                                String temp;
                                int index = 0;
                                for (int i = 0; i < items.length; i++) {
                                    temp = items[i];
                                    if ((index = temp.indexOf(".")) > 0) {
                                        String mmlKey = temp.substring(index + 1);

                                        System.out.println(mmlKey + "=" + temp);
                                    }
                                }



                                System.out.println("******************************");
                                items = unbindingcsv.split(",");
                                String cfg = "";
                                // Uses the same pairing as the server branch; the result feeds the
                                // client's response-parsing template.
                                for (int i = 0; i < items.length; i++) {
                                    temp = items[i];
                                    if ((index = temp.indexOf(".")) > 0) {
                                        cfg += temp;
                                        cfg += "=";
                                        cfg += temp.substring(index + 1);

                                        if (i != items.length - 1) {
                                            cfg += ",";
                                        }
                                    }

                                }
                                String unBindxslt = ws.generateUnBindXSLT(cfg);
                                System.out.println("生成默认响应模板：");
                                System.out.println(unBindxslt);
                            }
                            return;
                        }

                        // Any other answer re-prompts; the loop exits only through the two return
                        // statements or an exception.
                        System.out.println("输入参数不正确，请重新输入");
                        continue;
                    }
                }

                // Reached only while flag is false: reads the WSDL path on entry and again after a
                // rejected path.
                wsdl = reader.readLine();
                System.out.println();
                // keep reading until a non-empty path is entered
                while (true) {
                    if (!wsdl.trim().equals("")) {
                        File file = new File(wsdl);
                        // A missing path or a directory leaves flag false, so the outer loop reads
                        // another path; an existing file moves on to the S/C prompt.
                        if (file.exists() && !file.isDirectory()) {
                            flag = true;
                        } else {
                            System.out.println("输入的WSDL路径不正确，检查后重新输入：");
                        }
                        break;
                    }
                    wsdl = reader.readLine();
                    System.out.println();
                }
            }

        } catch (Exception e) {
            // Errors from reading input or from the deploy utility end the session with a printed
            // stack trace.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    // Closing the reader also closes the wrapped System.in.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
