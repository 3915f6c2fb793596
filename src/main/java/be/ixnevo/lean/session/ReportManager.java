/*
 * Local contract for managing Report entities, adding a listener for uploaded definitions and a
 * generation flow: choosing the report to generate exposes its prompted parameters and a matching
 * list of values, which generate then uses.
 */
package be.ixnevo.lean.session;

import be.ixnevo.lean.entity.Report;

import java.util.List;

import javax.ejb.Local;

import net.sf.jasperreports.engine.JRParameter;

import org.richfaces.event.UploadEvent;

@Local
public interface ReportManager extends Manager<Report> {

	public void uploadListener(UploadEvent event) throws Exception;

	public Report getReportToGenerate();

	public void setReportToGenerate(Report reportToGenerate);

	public JRParameter[] getParams();

	public List getReportParameters();

	public void setReportParameters(List reportParameters);

	public void generate();
}
